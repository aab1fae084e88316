package com.ixdaro.database.internal.query;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.PartitionStatistics;
import com.ixdaro.database.api.schema.IDataTable;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.internal.agg.AggregationUtil;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.tech.aggregation.internal.store.IAggregateStore;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Collection of utils related to database statistics.
 *
 */
public class DatabaseStatisticsQueryUtil {

	private DatabaseStatisticsQueryUtil() {
		// Can't touch this !
	}

	/**
	 * Gives the approximative cardinality of a dictionarized column.
	 *
	 * @param database The {@link IInternalDatabaseVersion}.
	 * @param tablefield The component from which the cardinality must be computed.
	 * @return The long value of column cardinality.
	 */
	public static long naiveEstimateDictionarizedColumnCardinality(final IInternalDatabaseVersion database, final StoreField tablefield) {

		final AggregateQuery query = database.getQueryManager().aggregateQuery()
				.forTable(tablefield.getStore())
				.withoutCondition()
				.aggregate(AggregationUtil.count())
				.groupBy(AliasedField.fromFieldName(tablefield.getName()))
				.toQuery();
		final IAggregateQueryResult result =
				database.getQueryRunner().aggregateQuery(query).run();
		// The estimate is the number of distinct group-by points, so a null value forming its own
		// group is counted as one value.
		return result.getPointAggregateStore().getPoints().size();
	}

	/**
	 * Gives the exact size of a table.
	 *
	 * @param database The {@link IInternalDatabaseVersion}.
	 * @param tableName The name of the table from which the number of rows must be computed.
	 * @return The long value of the number of rows.
	 */
	public static long naiveComputeTableSize(final IInternalDatabaseVersion database, final String tableName) {

		final AggregateQuery query =
				database.getQueryManager().aggregateQuery()
						.forTable(tableName)
						.withoutCondition()
						.aggregate(AggregationUtil.count())
						.groupBy()
						.withQueryTags(Map.of("query.category", "statistics"))
						.toQuery();
		final IAggregateQueryResult result = database.getQueryRunner().aggregateQuery(query).run();
		// A group-by with no fields yields a single point holding the total count, or no point on
		// an empty table.
		return extractFirstRowFirstColumnValue(result.getPointAggregateStore());
	}

	/**
	 * Extract a long value from the first cell of the store.
	 *
	 * @param pointAggregateStore A {@link IPointAggregateStore} with only one point and one
	 *     long aggregate.
	 * @return The long computed by our query, or 0 if the store has no point.
	 */
	public static long extractFirstRowFirstColumnValue(final IPointAggregateStore pointAggregateStore) {
		// An empty store returns 0 instead of reading a cell that does not exist.
		if (pointAggregateStore.getPoints().size() == 0) {
			return 0L;
		} else {
			// Reads row 0, column 0, so the count must be the first aggregate column.
			return pointAggregateStore.getAggregates().readLong(0, 0);
		}
	}

	/**
	 * Gets the statistics of every table of the database.
	 *
	 * @param database The {@link IInternalDatabaseVersion}.
	 * @return The map giving the partition statistics of each table.
	 */
	public static Map<String, List<PartitionStatistics>> getTablesStatistics(final IInternalDatabaseVersion database) {
		return getTablesStatistics(
				database,
				table -> getSingleTableStatistics(database, table));
	}

	/**
	 * Given a single table constructor, construct the {@link PartitionStatistics} of each table.
	 *
	 * @param database The {@link IInternalDatabaseVersion}.
	 * @param singleTableConstructor The function that constructs the {@link PartitionStatistics}
	 *     of a single table from its name.
	 * @return The map giving the partition statistics of each table.
	 */
	public static Map<String, List<PartitionStatistics>> getTablesStatistics(
			final IInternalDatabaseVersion database,
			final Function<String, List<PartitionStatistics>> singleTableConstructor) {
		// Each table name is a key; a duplicate name would make the unmodifiable map collector
		// throw IllegalStateException.
		return database.getDatabaseSchema().getTables().stream()
				.collect(
						Collectors.toUnmodifiableMap(
								IDataTable::getName,
								table -> singleTableConstructor.apply(table.getName())));
	}

	/**
	 * Compute a unique {@link PartitionStatistics} for a single table that represents its whole
	 * information.
	 *
	 * @param database The {@link IInternalDatabaseVersion}.
	 * @param tableName The name of the table.
	 * @return The singleton list containing the global statistics of the table, or an empty list
	 *                     if the table is empty.
	 */
	public static List<PartitionStatistics> getSingleTableStatistics(final IInternalDatabaseVersion database, final String tableName) {
		// No aggregation is requested explicitly; the count is looked up by name afterwards, so
		// the runner is expected to supply it.
		final AggregateQuery query = database.getQueryManager().aggregateQuery().forTable(tableName).withoutCondition().aggregate().groupBy().toQuery();
		final IAggregateQueryResult queryResult = database.getQueryRunner().aggregateQuery(query).run();
		final IAggregateStore aggregates = queryResult.getPointAggregateStore().getAggregates();
		// The count column is located by name instead of by position, unlike the extraction by
		// first cell.
		final int countIndex = aggregates.getColumnIndex("contributors.COUNT");
		// The single point (none on an empty table) is at row 0.
		final long size = queryResult.getSize() == 0 ? 0L : aggregates.getColumn(countIndex).readLong(0);
		if (size == 0) {
			return List.of();
		} else {
			// A single partition covering every row: for 10 rows the range is 0 to 9.
			return List.of(new PartitionStatistics(0, size, size - 1));
		}
	}
}
