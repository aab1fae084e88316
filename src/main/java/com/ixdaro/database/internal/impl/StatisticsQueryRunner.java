package com.ixdaro.database.internal.impl;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.PartitionStatistics;
import com.ixdaro.database.api.query.IStatisticsQueryRunner;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.DatabaseStatisticsQueryUtil;
import com.ixdaro.database.internal.query.DistinctCursorUtil;
import com.ixdaro.database.internal.query.QueryBuilderUtils;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;
import com.ixdaro.tech.records.api.ICursor;

import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;

/**
 * Computes the statistics of the tables of a version of the database, with queries on that
 * version.
 */
@RequiredArgsConstructor
final class StatisticsQueryRunner implements IStatisticsQueryRunner {

	/** The version. */
	private final DatabaseVersion version;

	@Override
	public long computeTableSize(final String tableName) {
		return DatabaseStatisticsQueryUtil.naiveComputeTableSize(this.version, tableName);
	}

	@Override
	public long estimateColumnCardinality(final String storeName, final List<FieldPath> tableFields) {
		// The distinct combinations of the values of the fields, counted exactly.
		final List<AliasedField> groupBy = QueryBuilderUtils.deduplicateAliases(tableFields.stream()
				.map(f -> AliasedField.create(DeprecatedDatabaseApi.getExpression(f), f))
				.toList());
		// No condition and no aggregates: the result has one point per distinct tuple of the
		// fields over the whole table. The tag marks it as a statistics query.
		final AggregateQuery query = this.version.getQueryManager()
				.aggregateQuery()
				.forTable(storeName)
				.withoutCondition()
				.aggregate()
				.groupBy(groupBy)
				.withQueryTags(Map.of("query.category", "statistics"))
				.toQuery();
		// The size of the result is the number of points, which is the number of distinct tuples.
		return this.version.getQueryRunner().aggregateQuery(query).run().getSize();
	}

	@Override
	public Set<Object> getApproximateDistinctValues(final StoreField field) {
		// The cursor is closed by try-with-resources, even if collecting its values throws.
		try (ICursor cursor = this.version.getQueryRunner()
				.distinctQuery(this.version.getQueryManager()
						.distinctQuery()
						.forTable(field.getStore())
						.withoutCondition()
						.withFieldsWithoutAlias(FieldPath.of(field.getName()))
						.toQuery())
				.run()) {
			// Every distinct value of the field over the whole table, read from the table itself
			// with no join.
			return DistinctCursorUtil.toSet(cursor);
		}
	}

	@Override
	public Map<String, List<PartitionStatistics>> getTablesStatistics() {
		return DatabaseStatisticsQueryUtil.getTablesStatistics(this.version);
	}

	@Override
	public List<PartitionStatistics> getTableStatistics(final String table) {
		return DatabaseStatisticsQueryUtil.getSingleTableStatistics(this.version, table);
	}
}
