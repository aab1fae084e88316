package com.ixdaro.database.internal.impl;

import static org.assertj.core.api.Assertions.assertThat;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.ITransactionInformation;
import com.ixdaro.database.internal.agg.AggregationUtil;
import com.ixdaro.database.internal.query.IAggregateCursor;
import com.ixdaro.database.internal.query.IAggregateQueryResult;
import com.ixdaro.database.internal.query.IInternalListQueryBuilder;
import com.ixdaro.database.internal.query.IInternalPreparedListQuery;
import com.ixdaro.database.internal.query.IPreparedAggregateQuery;
import com.ixdaro.database.internal.schema.RegistrationOptionsInternal;
import com.ixdaro.database.internal.view.IAsyncCompositeListViewListener;
import com.ixdaro.database.internal.view.IAsyncCompositeViewListener;
import com.ixdaro.database.internal.view.IStreamedView;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.impl.Epoch;
import com.ixdaro.tech.records.api.IRecordBlock;
import com.ixdaro.tech.records.api.IRecordReader;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountedCompleter;

import org.junit.jupiter.api.Test;

/**
 * Streamed views, created and listened to as the cube does (DatastoreDataContributor,
 * DatabaseRegistrationUtil), give their initial content, then the changes of each commit.
 */
class DataStreamerTest {

	/** Records the transactions and events it gets, as the trade ids and quantities of the records. */
	private static final class Recorder implements IAsyncCompositeListViewListener {

		/**
		 * Synchronized, because the async callbacks may add events from other threads than the
		 * test.
		 */
		final List<String> events = Collections.synchronizedList(new ArrayList<>());

		@Override
		public void transactionStarted(final IEpoch epoch, final ITransactionInformation info) {
			// The initial view is told apart from later commits by the identity of its epoch.
			this.events.add("started " + (epoch == Epoch.INITIAL_EPOCH ? "initial" : "epoch"));
		}

		@Override
		public void transactionCommitted(final IEpoch epoch) {
			this.events.add("committed");
		}

		@Override
		public void transactionRolledBack() {
			this.events.add("rolled back");
		}

		@Override
		public Exception onSelfFailure(final Throwable cause) {
			return new IllegalStateException(cause);
		}

		@Override
		public boolean isShadowAware() {
			return false;
		}

		@Override
		public void recordsAddedAsync(
				final StreamingViewId viewId, final int partitionId, final IRecordBlock<? extends IRecordReader> added, final CountedCompleter<?> parent) {
			this.events.add("added " + describe(added));
		}

		@Override
		public void recordsDeletedAsync(
				final StreamingViewId viewId, final int partitionId, final IRecordBlock<? extends IRecordReader> deleted, final CountedCompleter<?> parent) {
			this.events.add("deleted " + describe(deleted));
		}

		@Override
		public void recordsUpdatedAsync(
				final StreamingViewId viewId,
				final int partitionId,
				final IRecordBlock<? extends IRecordReader> oldValue,
				final IRecordBlock<? extends IRecordReader> newValue,
				final CountedCompleter<?> parent) {
			this.events.add("updated " + describe(oldValue) + " to " + describe(newValue));
		}

		@Override
		public IAsyncCompositeViewListener.IAsyncAggregateViewListener getAggregateListener(final StreamingViewId streamId) {
			return new IAsyncCompositeViewListener.IAsyncAggregateViewListener() {
				@Override
				public void aggregatesAddedAsync(
						final StreamingViewId viewId, final int partitionId, final IAggregateQueryResult result, final CountedCompleter<?> parent) {
					// A TreeMap sorts the desks, so the logged string has a stable order (Equity,
					// FX, Rates).
					final Map<Object, Object> sums = new TreeMap<>();
					try (IAggregateCursor cursor = result.createCursor()) {
						cursor.forEach(r -> sums.put(r.getPointReader().read(0), r.getAggregateReader().read(0)));
					}
					Recorder.this.events.add("aggregates " + sums);
				}

				@Override
				public void removeWhereAsync(
						final StreamingViewId viewId, final int partitionId, final ICondition condition, final CountedCompleter<?> parent) {
					// Logs only whether the removal condition is TRUE, that is, whether every
					// aggregate is removed.
					Recorder.this.events.add("removed where " + BaseConditions.isTrueCondition(condition));
				}
			};
		}

		@Override
		public boolean supportsConditionalRemoveWhere(final StreamingViewId streamId) {
			return true;
		}

		private static List<String> describe(final IRecordBlock<? extends IRecordReader> block) {
			final List<String> records = new ArrayList<>();
			// Fields 0 and 1 are TradeId and Quantity, in the order of the aliased fields of the
			// list query.
			block.forEach(r -> records.add(r.read(0) + ":" + r.read(1)));
			return records;
		}
	}

	@Test
	void aViewGivesItsInitialContentThenTheChangesOfEachCommit() throws Exception {
		// A copy, so the test can rewrite the file without changing the shipped trades.
		final Path file = Trades.copyOfShipped();
		final IxdaRoDatabase database = Trades.database(file.toUri().toURL());
		// As DatastoreDataContributor.createListView.
		final IInternalPreparedListQuery query = ((IInternalListQueryBuilder.IInternalListQueryCompiler) database
				.getQueryManager()
				.listQuery()
				.forTable("Trades")
				.withCondition(BaseConditions.equal(FieldPath.of("Desk"), "Equity"))
				.withAliasedFields(List.of(AliasedField.fromFieldName("TradeId"), AliasedField.fromFieldName("Quantity"))))
				.compile();
		final IStreamedView view = database.getDataStreamer().createStreamedView(query);
		final StreamingViewId id = StreamingViewId.create();

		// As DatabaseRegistrationUtil.registerDatabaseSession, on the empty database.
		final Recorder recorder = new Recorder();
		// Waits for the attachment, so the events of the initial view are recorded before the
		// assertion.
		database.getDataStreamer()
				.registerListener(Map.of(view, id), recorder, RegistrationOptionsInternal.builder().sendInitialView(true).build())
				.getAttachmentProcess()
				.toCompletableFuture()
				.join();
		// The database is still empty: the initial transaction carries no records.
		assertThat(recorder.events).containsExactly("started initial", "committed");

		recorder.events.clear();
		// Only the Equity trades match the view condition: ids 1, 2, 3 and 10.
		Trades.pull(database, "Trades");
		assertThat(recorder.events).containsExactly(
				"started epoch", "added [1:100.0, 2:250.0, 3:-50.0, 10:80.0]", "committed");

		// A registration after the load gets the content as its initial view.
		final Recorder late = new Recorder();
		// Not joined. The assertion right after relies on the events already being delivered when
		// registerListener returns, as a commit marked "epoch" rather than "initial".
		database.getDataStreamer().registerListener(Map.of(view, StreamingViewId.create()), late, RegistrationOptionsInternal.defaults());
		assertThat(late.events).containsExactly("started epoch", "added [1:100.0, 2:250.0, 3:-50.0, 10:80.0]", "committed");

		// As DatastoreDataContributor.createAggregateView, for the providers of the cube.
		final IPreparedAggregateQuery aggregateQuery = database.getQueryManager()
				.aggregateQuery()
				.forTable("Trades")
				.withCondition(BaseConditions.TRUE)
				.aggregate(List.of(AggregationUtil.createAggregation("Quantity.SUM", FieldPath.of("Quantity"), Types.TYPE_DOUBLE, "SUM")))
				.groupBy(List.of(AliasedField.fromFieldName("Desk")))
				.compile();
		final Recorder aggregates = new Recorder();
		database.getDataStreamer().registerListener(
				Map.of(database.getDataStreamer().createStreamedView(aggregateQuery), StreamingViewId.create()),
				aggregates,
				RegistrationOptionsInternal.defaults());
		// Sums per desk of the shipped trades. For Equity: 100 + 250 - 50 + 80 = 380.
		assertThat(aggregates.events).containsExactly("started epoch", "aggregates {Equity=380.0, FX=33200.0, Rates=2250.0}", "committed");

		recorder.events.clear();
		aggregates.events.clear();
		// Trade 1 goes from 100 to 150. Trade 3 moves to Rates and so leaves the Equity view.
		// Trade 10 is gone and trade 11 is new. Trade 2 is unchanged and gives no event.
		Files.writeString(
				file,
				"TradeId,Desk,Book,Currency,Quantity,Price\n"
						+ "1,Equity,EQ-1,EUR,150,12.5\n"
						+ "2,Equity,EQ-1,USD,250,10.0\n"
						+ "3,Rates,EQ-2,EUR,-50,13.0\n"
						+ "11,Equity,EQ-2,USD,20,11.0\n");
		Trades.pull(database, "Trades");
		assertThat(recorder.events).containsExactly(
				"started epoch",
				"deleted [3:-50.0, 10:80.0]",
				"updated [1:100.0] to [1:150.0]",
				"added [11:20.0]",
				"committed");
		// The aggregate view is removed as a whole and then sent again. Equity is 150 + 250 + 20 =
		// 420, Rates is -50, and FX no longer exists.
		assertThat(aggregates.events).containsExactly(
				"started epoch", "removed where true", "aggregates {Equity=420.0, Rates=-50.0}", "committed");
	}
}
