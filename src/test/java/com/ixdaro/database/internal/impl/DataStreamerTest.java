package com.ixdaro.database.internal.impl;

import static org.assertj.core.api.Assertions.assertThat;

import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.ITransactionInformation;
import com.ixdaro.database.internal.query.IInternalListQueryBuilder;
import com.ixdaro.database.internal.query.IInternalPreparedListQuery;
import com.ixdaro.database.internal.schema.RegistrationOptionsInternal;
import com.ixdaro.database.internal.view.IAsyncCompositeListViewListener;
import com.ixdaro.database.internal.view.IStreamedView;
import com.ixdaro.database.internal.view.StreamingViewId;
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
import java.util.concurrent.CountedCompleter;

import org.junit.jupiter.api.Test;

/**
 * A streamed list view, created and listened to as the cube does (DatastoreDataContributor,
 * DatabaseRegistrationUtil), gives its initial content, then the changes of each commit.
 */
class DataStreamerTest {

	/** Records the transactions and events it gets, as the trade ids and quantities of the records. */
	private static final class Recorder implements IAsyncCompositeListViewListener {

		final List<String> events = Collections.synchronizedList(new ArrayList<>());

		@Override
		public void transactionStarted(final IEpoch epoch, final ITransactionInformation info) {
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

		private static List<String> describe(final IRecordBlock<? extends IRecordReader> block) {
			final List<String> records = new ArrayList<>();
			block.forEach(r -> records.add(r.read(0) + ":" + r.read(1)));
			return records;
		}
	}

	@Test
	void aViewGivesItsInitialContentThenTheChangesOfEachCommit() throws Exception {
		final Path file = Trades.copyOfShipped();
		final IxdaRoDatabase database = Trades.database(file.toUri().toURL());
		// As DatastoreDataContributor.createListView.
		final IInternalPreparedListQuery query = ((IInternalListQueryBuilder.IInternalListQueryCompiler) database
				.getQueryManager()
				.listQuery()
				.forTable("Trades")
				.withCondition(BaseConditions.equal(com.ixdaro.database.api.schema.FieldPath.of("Desk"), "Equity"))
				.withAliasedFields(List.of(AliasedField.fromFieldName("TradeId"), AliasedField.fromFieldName("Quantity"))))
				.compile();
		final IStreamedView view = database.getDataStreamer().createStreamedView(query);
		final StreamingViewId id = StreamingViewId.create();

		// As DatabaseRegistrationUtil.registerDatabaseSession, on the empty database.
		final Recorder recorder = new Recorder();
		database.getDataStreamer()
				.registerListener(Map.of(view, id), recorder, RegistrationOptionsInternal.builder().sendInitialView(true).build())
				.getAttachmentProcess()
				.toCompletableFuture()
				.join();
		assertThat(recorder.events).containsExactly("started initial", "committed");

		recorder.events.clear();
		Trades.pull(database, "Trades");
		assertThat(recorder.events).containsExactly(
				"started epoch", "added [1:100.0, 2:250.0, 3:-50.0, 10:80.0]", "committed");

		// A registration after the load gets the content as its initial view.
		final Recorder late = new Recorder();
		database.getDataStreamer().registerListener(Map.of(view, StreamingViewId.create()), late, RegistrationOptionsInternal.defaults());
		assertThat(late.events).containsExactly("started epoch", "added [1:100.0, 2:250.0, 3:-50.0, 10:80.0]", "committed");

		recorder.events.clear();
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
	}
}
