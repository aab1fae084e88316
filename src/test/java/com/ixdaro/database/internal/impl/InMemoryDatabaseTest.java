package com.ixdaro.database.internal.impl;

import static org.assertj.core.api.Assertions.assertThat;

import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.IGetByKeyQueryBuilder;
import com.ixdaro.database.api.query.IPartitionedResultAcceptor;
import com.ixdaro.database.api.query.IPreparedDistinctQuery;
import com.ixdaro.database.api.query.IPreparedGetByKeyQuery;
import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.internal.agg.AggregationUtil;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.IAggregateCursor;
import com.ixdaro.database.internal.query.IAggregateQueryResult;
import com.ixdaro.database.internal.query.IInternalPreparedGetByKeyQuery;
import com.ixdaro.database.internal.query.IPartitionedAggregateResultAcceptor;
import com.ixdaro.database.internal.query.IPreparedAggregateQuery;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.tech.aggregation.internal.element.IAggregatedElement;
import com.ixdaro.tech.aggregation.internal.tracker.impl.UnLimitedRetrievalResultTracker;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.concurrency.internal.impl.CompletionSync;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.records.api.ICursor;
import com.ixdaro.tech.records.api.IRecordReader;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Each kind of query the cube issues, through the builder chains of its callers, on the trades
 * shipped with the program, loaded through the refresh path.
 */
class InMemoryDatabaseTest {

	/**
	 * Each call builds and loads a fresh database and returns the head of master after the load.
	 */
	private static IInternalDatabaseVersion loadedShippedTrades() {
		final IxdaRoDatabase database = Trades.database(Trades.shipped());
		Trades.pull(database, "Trades");
		return database.getVersionAccessor().getMasterHead();
	}

	/**
	 * Reads the first field of each record until the cursor is exhausted.
	 */
	private static List<Object> column(final ICursor cursor) {
		final List<Object> values = new ArrayList<>();
		while (cursor.next()) {
			values.add(cursor.getRecord().read(0));
		}
		return values;
	}

	@Test
	void distinctQueryGivesEachValueOnce() {
		// As StoreSingleFieldDistinctValuesSupplier.
		final IInternalDatabaseVersion version = loadedShippedTrades();
		final IPreparedDistinctQuery query = version.getQueryManager()
				.distinctQuery()
				.forTable("Trades")
				.withoutCondition()
				.withFieldsWithoutAlias(FieldPath.of("Desk"))
				.compile();
		final ICursor cursor = version.getQueryRunner().distinctQuery(query).withoutParameters().runCurrentThread();
		// Three distinct desks among ten trades, in no fixed order.
		assertThat(column(cursor)).containsExactlyInAnyOrder("Equity", "Rates", "FX");
	}

	@Test
	void distinctQueryOnTheDictionarizedKeyReportsThePlainTypeOfItsValues() {
		final IInternalDatabaseVersion version = loadedShippedTrades();
		final IPreparedDistinctQuery query = version.getQueryManager()
				.distinctQuery()
				.forTable("Trades")
				.withoutCondition()
				.withFieldsWithoutAlias(FieldPath.of("TradeId"))
				.compile();
		final ICursor cursor = version.getQueryRunner().distinctQuery(query).withoutParameters().runCurrentThread();
		// The key is stored dictionarized, but the cursor must report the plain type of its
		// decoded values.
		assertThat(Types.isDictionarized(cursor.getRecordFormat().getType(0))).isFalse();
	}

	@Test
	void listQueryKeepsTheRowsOfItsConditionUpToItsLimit() throws Exception {
		// As DrillthroughExecutor: a limited list query run with a timeout and an acceptor.
		final IInternalDatabaseVersion version = loadedShippedTrades();
		final ListQuery query = version.getQueryManager()
				.listQuery()
				.forTable("Trades")
				.withCondition(BaseConditions.equal(FieldPath.of("Desk"), "Rates"))
				.withAliasedFields(AliasedField.fromFieldName("TradeId"), AliasedField.fromFieldName("Desk"))
				.withResultsLimit(2)
				.withQueryTags(Map.of("query.category", "drillthrough"))
				.toQuery();
		final List<Object[]> rows = Collections.synchronizedList(new ArrayList<>());
		final CompletionSync completionSync = CompletionSync.createWithCurrentInterruptor();
		version.getQueryRunner()
				.listQuery(query)
				.withTimeout(Duration.ofSeconds(10))
				.withAcceptor(new IPartitionedResultAcceptor() {
					@Override
					public void onResult(final int partition, final ICursor result) {
						result.forEach(r -> rows.add(new Object[] {r.read(0), r.read(1)}));
					}

					@Override
					public void complete() {}

					@Override
					public void completeExceptionally(final Throwable ex) {}
				})
				.runAsync(completionSync);
		// Runs the query tasks, then waits for them for at most 10 seconds.
		completionSync.compute();
		completionSync.awaitCompletion(10, TimeUnit.SECONDS);
		// Any two of the Rates trades are accepted, since the limit does not choose which.
		assertThat(rows).hasSize(2).allSatisfy(row -> {
			assertThat(row[1]).isEqualTo("Rates");
			assertThat(row[0]).isIn(4, 5, 6);
		});
	}

	@Test
	void getByKeyFindsTheRecordOfAPlainOrDictionarizedKey() {
		// As AStoreLookupPostProcessor, StoreLookupPostProcessor and DictionarizedStoreLookupPostProcessor.
		final IInternalDatabaseVersion version = loadedShippedTrades();
		final IPreparedGetByKeyQuery query = ((IGetByKeyQueryBuilder.IGetByKeyCompiler) version.getQueryManager()
				.getByKeyQuery()
				.forTable("Trades")
				.withFieldsWithoutAlias(List.of(FieldPath.of("Desk"), FieldPath.of("Quantity"))))
				.compile();
		// Trade 4 is a Rates trade with quantity 1000.
		final IRecordReader record = version.getQueryRunner().getByKeyQuery(query).withKey(4).run();
		assertThat(record.read(0)).isEqualTo("Rates");
		assertThat(record.read(1)).isEqualTo(1000.0);
		// A key with no record gives null, not an exception.
		assertThat(version.getQueryRunner().getByKeyQuery(query).withKey(42).run()).isNull();
		@SuppressWarnings("unchecked")
		final IDictionary<Object> keys = (IDictionary<Object>) ((IInternalPreparedGetByKeyQuery) query).getKeyFieldsDictionaries().getDictionary(0);
		// A dictionarized lookup takes the position of the key in the key dictionary rather than
		// the key itself; trade 7 is an FX trade.
		final int position = keys.getPosition(7);
		assertThat(version.getQueryRunner().getByKeyQuery(query).withDictionarizedKey(new int[] {position}).run().read(0))
				.isEqualTo("FX");
	}

	@Test
	void aggregateQueryAggregatesByItsGroupByFields() {
		final IInternalDatabaseVersion version = loadedShippedTrades();
		// The count column "contributors.COUNT" is not asked for here. The builder adds it.
		final IAggregatedElement sum = AggregationUtil.createAggregation("Quantity.SUM", FieldPath.of("Quantity"), Types.TYPE_DOUBLE, "SUM");
		// As JustInTimeDatabaseQueryBuilder: the builder adds the count of the contributors.
		final AggregateQuery query = version.getQueryManager()
				.aggregateQuery()
				.forTable("Trades")
				.withCondition(BaseConditions.and(BaseConditions.TRUE, BaseConditions.TRUE))
				.aggregate(List.of(sum))
				.groupBy(List.of(AliasedField.fromFieldName("Desk")))
				.withChunkSize(16)
				.toQuery();
		final Map<Object, Object[]> byDesk = new HashMap<>();
		try (IAggregateCursor cursor = version.getQueryRunner().aggregateQuery(query).run().createCursor()) {
			for (final IAggregateCursor.IAggregatedPointReader reader : cursor) {
				final IRecordReader aggregates = reader.getAggregateReader();
				byDesk.put(
						reader.getPointReader().read(0),
						new Object[] {aggregates.read(aggregates.getFormat().getFieldIndex("Quantity.SUM")),
								aggregates.read(aggregates.getFormat().getFieldIndex("contributors.COUNT"))});
			}
		}
		assertThat(byDesk).containsOnlyKeys("Equity", "Rates", "FX");
		// Equity: 100 + 250 - 50 + 80 = 380 over 4 trades.
		assertThat(byDesk.get("Equity")).containsExactly(380.0, 4L);
		// FX: 2000 + 1200 + 30000 = 33200 over 3 trades.
		assertThat(byDesk.get("FX")).containsExactly(33200.0, 3L);

		// As DatabaseRetrieval: a prepared query whose partition results go to an acceptor.
		final IPreparedAggregateQuery prepared = version.getQueryManager()
				.aggregateQuery()
				.forTable("Trades")
				.withCondition(BaseConditions.equal(FieldPath.of("Desk"), "Rates"))
				.aggregate(sum)
				.groupBy(AliasedField.fromFieldName("Currency"))
				.compile();
		final List<IAggregateQueryResult> results = Collections.synchronizedList(new ArrayList<>());
		final CompletionSync completion = new CompletionSync();
		version.getQueryRunner()
				.aggregateQuery(prepared)
				.withoutParameters()
				.withSizeTracker(UnLimitedRetrievalResultTracker::getInstance)
				.withQueryTags(Map.of("query.category", "database_retrieval"))
				.withAcceptor(new IPartitionedAggregateResultAcceptor() {
					@Override
					public void onResult(final int partition, final IAggregateQueryResult result) {
						results.add(result);
					}

					@Override
					public void complete() {}

					@Override
					public void completeExceptionally(final Throwable ex) {}
				})
				.runAsync(completion);
		// Runs the completion on the current thread until the acceptor has all its results.
		completion.invoke();
		assertThat(results).hasSize(1);
		// A single partition result with one row for each currency of the 3 Rates trades.
		assertThat(results.get(0).getSize()).isEqualTo(3);
	}

	@Test
	void aReaderOfAnOlderVersionKeepsItsRows() throws Exception {
		final Path file = Trades.copyOfShipped();
		final IxdaRoDatabase database = Trades.database(file.toUri().toURL());
		Trades.pull(database, "Trades");
		final IInternalDatabaseVersion older = database.getVersionAccessor().getMasterHead();
		final ListQuery query = older.getQueryManager()
				.listQuery()
				.forTable("Trades")
				.withoutCondition()
				.withTableFields("Quantity")
				.toQuery();

		// The new content has one trade, so the next version holds only quantity 999.
		Files.writeString(file, "TradeId,Desk,Book,Currency,Quantity,Price\n1,Equity,EQ-1,EUR,999,12.5\n");
		Trades.pull(database, "Trades");
		final IInternalDatabaseVersion newer = database.getVersionAccessor().getMasterHead();

		// The second load made a new version with a later epoch.
		assertThat(newer.getEpochId()).isGreaterThan(older.getEpochId());
		assertThat(column(newer.getQueryRunner().listQuery(query).run())).containsExactly(999.0);
		// The older version still reads all ten shipped quantities, in load order, after the newer
		// commit.
		assertThat(column(older.getQueryRunner().listQuery(query).run()))
				.containsExactly(100.0, 250.0, -50.0, 1000.0, 500.0, 750.0, 2000.0, 1200.0, 30000.0, 80.0);
	}
}
