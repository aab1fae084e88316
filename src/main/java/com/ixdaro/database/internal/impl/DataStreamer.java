package com.ixdaro.database.internal.impl;

import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.schema.ITableJoin;
import com.ixdaro.database.api.schema.ITransactionInformation;
import com.ixdaro.database.internal.query.AggregateQueryResult;
import com.ixdaro.database.internal.query.IInternalPreparedListQuery;
import com.ixdaro.database.internal.query.IPreparedAggregateQuery;
import com.ixdaro.database.internal.schema.IInternalDataStreamer;
import com.ixdaro.database.internal.schema.IStreamListenerRegistration;
import com.ixdaro.database.internal.schema.RegistrationOptionsInternal;
import com.ixdaro.database.internal.view.IAggregateViewListener;
import com.ixdaro.database.internal.view.IAsyncCompositeViewListener;
import com.ixdaro.database.internal.view.IListViewListener;
import com.ixdaro.database.internal.view.IQueryBasedStreamedView;
import com.ixdaro.database.internal.view.IStreamedView;
import com.ixdaro.database.internal.view.ListenerForwardingAggregateResultAcceptor;
import com.ixdaro.database.internal.view.ListenerForwardingListResultAcceptor;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.partitioning.internal.IPartitioning;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.internal.block.ChunkSetRecordBlock;
import com.ixdaro.tech.records.internal.impl.ArrayRecordReader;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountedCompleter;
import java.util.function.Consumer;

/**
 * Streams the content of the views of the database to their listeners: the content of the views
 * when a listener registers (the initial view), then, at each commit, the changes of the views
 * between the version the transaction started from and the new version.
 *
 * <p>Each listener gets each transaction as {@code transactionStarted}, the events of its views,
 * then {@code transactionCommitted}, or {@code transactionRolledBack} when the transaction fails.
 * The changes of a list view are its records added, deleted and updated, found by comparing its
 * records in both versions (a record of a table with key fields is identified by its key, else by
 * its row). An aggregate view whose tables changed has its aggregates removed, then all its
 * aggregates added again.
 */
final class DataStreamer implements IInternalDataStreamer {

	/** The number of records given at once to a listener, in the initial view. */
	private static final int CHUNK_SIZE = TableStore.CHUNK_SIZE;

	/** The database. */
	private final IxdaRoDatabase database;

	/** The views created. */
	private final Set<IStreamedView> views = ConcurrentHashMap.newKeySet();

	/** The registered listeners. */
	private final List<Registration> registrations = new CopyOnWriteArrayList<>();

	/**
	 * @param database the database
	 */
	DataStreamer(final IxdaRoDatabase database) {
		this.database = database;
	}

	@Override
	public boolean hasViews() {
		return !this.views.isEmpty();
	}

	@Override
	public IStreamedView createStreamedView(final IInternalPreparedListQuery query) {
		final ListView view = new ListView((PreparedListQuery) query);
		this.views.add(view);
		return view;
	}

	@Override
	public IStreamedView createStreamedView(final IPreparedAggregateQuery query) {
		final AggregateView view = new AggregateView((PreparedAggregateQuery) query);
		this.views.add(view);
		return view;
	}

	@Override
	public void deleteStreamedView(final IStreamedView view) {
		this.views.remove(view);
	}

	@Override
	public void checkCompatibility(final IStreamedView view, final IListViewListener listener) {
		if (!(view instanceof ListView)) {
			throw new IllegalArgumentException("A list listener cannot listen to the view " + view + ".");
		}
	}

	@Override
	public void checkCompatibility(final IStreamedView view, final IAggregateViewListener listener) {
		if (!(view instanceof AggregateView)) {
			throw new IllegalArgumentException("An aggregate listener cannot listen to the view " + view + ".");
		}
	}

	@Override
	public IStreamListenerRegistration registerListener(
			final Map<IStreamedView, StreamingViewId> listenedViews,
			final IAsyncCompositeViewListener listener,
			final RegistrationOptionsInternal options) {
		// The copy keeps the registration's views fixed and in the caller's iteration order.
		final Registration registration = new Registration(new LinkedHashMap<>(listenedViews), listener, options);
		// Commits wait until the initial view is given, so the listener gets no change before it.
		this.database.commitLock.lock();
		try {
			if (options.isSendInitialView()) {
				sendInitialView(registration);
			}
			// The listener is added only after its initial view, still under the commit lock, so
			// the first commit it gets comes after the head it was given. If the initial view
			// throws, it is not registered. If the failure is ignored, it is registered with its
			// initial view rolled back.
			this.registrations.add(registration);
		} finally {
			this.database.commitLock.unlock();
		}
		return new IStreamListenerRegistration() {
			@Override
			public CompletionStage<Void> getAttachmentProcess() {
				// The initial view was given during the registration.
				return CompletableFuture.completedFuture(null);
			}

			@Override
			public void unregister() {
				DataStreamer.this.registrations.remove(registration);
			}
		};
	}

	/** Gives a listener the content of its views, at the head of its branch. */
	private void sendInitialView(final Registration registration) {
		final RegistrationOptionsInternal options = registration.options;
		final DatabaseVersion head = (DatabaseVersion) this.database.getVersionAccessor().getHead(options.getBranch());
		final IEpoch epoch = head.getEpoch();
		final IAsyncCompositeViewListener listener = registration.listener;
		listener.transactionStarted(epoch, new DatabaseTransactionInformation(epoch));
		try {
			// This waits for every task attached to the root, so commit comes only after all
			// initial events are handled.
			runEvents(root -> registration.views.forEach((view, id) -> {
				if (!options.getNoInitialView().contains(id)) {
					if (view instanceof ListView listView) {
						initialListView(registration, listView, id, head, root);
					} else {
						initialAggregateView(registration, (AggregateView) view, id, head, root);
					}
				}
			}));
		} catch (final RuntimeException e) {
			listener.transactionRolledBack();
			final RuntimeException failure = failure(registration, e);
			if (failure != null) {
				throw failure;
			}
			return;
		}
		listener.transactionCommitted(epoch);
	}

	private static void initialListView(
			final Registration registration,
			final ListView view,
			final StreamingViewId id,
			final DatabaseVersion head,
			final CountedCompleter<?> root) {
		final IAsyncCompositeViewListener listener = registration.listener;
		// Only a data change is sent, and no query runs.
		if (listener.sendOnlyDataChangeEvent(id)) {
			listener.getListListener(id).dataChangedAsync(id, root);
			return;
		}
		var run = head.getQueryRunner().listQuery(view.query).withoutParameters();
		if (registration.options.isDictionarizedListStream()) {
			run = run.withDictionarizedValues();
		}
		// The cast holds because runEvents always gives a CancellableCountedCompleterWithChildren
		// as the root.
		run.withAcceptor(new ListenerForwardingListResultAcceptor(id, listener, CHUNK_SIZE, (CancellableCountedCompleterWithChildren<?>) root))
				.runAsync(root);
	}

	private static void initialAggregateView(
			final Registration registration,
			final AggregateView view,
			final StreamingViewId id,
			final DatabaseVersion head,
			final CountedCompleter<?> root) {
		head.getQueryRunner()
				.aggregateQuery(view.query)
				.withoutParameters()
				.withAcceptor(new ListenerForwardingAggregateResultAcceptor(
						id, registration.listener, (CancellableCountedCompleterWithChildren<?>) root))
				.runAsync(root);
	}

	/**
	 * Gives the listeners of the branch of a new version the changes of their views, before it is
	 * published.
	 *
	 * @param previous the version the transaction started from
	 * @param next the new version
	 */
	void stream(final DatabaseVersion previous, final DatabaseVersion next) {
		final IEpoch epoch = next.getEpoch();
		final ITransactionInformation information = new DatabaseTransactionInformation(epoch);
		// The registrations are iterated from a snapshot, so a listener that unregisters during a
		// commit still gets that commit. A null branch means every branch. Higher priorities come
		// first, and equal priorities keep their order of registration.
		final List<Registration> concerned = this.registrations.stream()
				.filter(r -> r.options.getBranch() == null || r.options.getBranch().equals(epoch.getBranch()))
				.sorted(Comparator.comparingInt((Registration r) -> r.listener.getPriority()).reversed())
				.toList();
		final List<Registration> active = new ArrayList<>();
		try {
			for (final Registration registration : concerned) {
				// This is false because a listener whose transactionStarted failed has not started
				// the transaction, so it gets no rollback.
				if (attempt(registration, () -> registration.listener.transactionStarted(epoch, information), false)) {
					active.add(registration);
				}
			}
			for (final Iterator<Registration> it = active.iterator(); it.hasNext(); ) {
				final Registration registration = it.next();
				// Each listener has its own root task and is waited on before the next, so
				// listeners handle a commit one after another.
				if (!attempt(registration, () -> runEvents(root -> changes(registration, previous, next, root)), true)) {
					it.remove();
				}
			}
		} catch (final RuntimeException e) {
			active.forEach(r -> r.listener.transactionRolledBack());
			throw e;
		}
		// Commit is sent only after the events of every active listener are handled.
		active.forEach(r -> r.listener.transactionCommitted(epoch));
	}

	/**
	 * Runs a step of a transaction for a listener. A failure the listener ignores (its {@code
	 * onSelfFailure} gives no exception) only ends the transaction for this listener.
	 *
	 * @return whether the step succeeded
	 */
	private static boolean attempt(final Registration registration, final Runnable step, final boolean started) {
		try {
			step.run();
			return true;
		} catch (final RuntimeException e) {
			final RuntimeException failure = failure(registration, e);
			if (failure != null) {
				throw failure;
			}
			if (started) {
				registration.listener.transactionRolledBack();
			}
			return false;
		}
	}

	/** @return the exception a failure of a listener ends the transaction with, null to ignore it */
	private static RuntimeException failure(final Registration registration, final Throwable cause) {
		final Exception failure = registration.listener.onSelfFailure(cause);
		// Casting null gives null, which means the failure is ignored. Checked exceptions are
		// wrapped.
		if (failure == null || failure instanceof RuntimeException) {
			return (RuntimeException) failure;
		}
		return new IxdaRoRuntimeException(failure);
	}

	/**
	 * Runs the events of a transaction under a root task, and waits until the listeners have handled
	 * them, as the tasks they attach to the root end.
	 */
	private static void runEvents(final Consumer<CountedCompleter<?>> events) {
		// With a null parent the task is a root. invoke returns when it completes.
		new CancellableCountedCompleterWithChildren<Void>((CountedCompleter<?>) null) {
			@Override
			protected void computeSafely() {
				events.accept(this);
			}
		}.invoke();
	}

	/** Gives a listener the changes of its views between two versions. */
	private void changes(
			final Registration registration,
			final DatabaseVersion previous,
			final DatabaseVersion next,
			final CountedCompleter<?> root) {
		registration.views.forEach((view, id) -> {
			final String baseTable = view.getBaseTable();
			if (!changed(baseTable, previous, next)) {
				return;
			}
			if (view instanceof ListView listView) {
				listChanges(registration, listView, id, previous, next, root);
			} else {
				aggregateChanges(registration, (AggregateView) view, id, previous, next, root);
			}
		});
	}

	/** @return whether a table, or a table its joins reach, changed between two versions */
	private static boolean changed(final String baseTable, final DatabaseVersion previous, final DatabaseVersion next) {
		final Set<String> reached = new HashSet<>();
		final Deque<String> toVisit = new ArrayDeque<>(List.of(baseTable));
		while (!toVisit.isEmpty()) {
			final String table = toVisit.pop();
			// The reached set stops cycles of joins and tables reached by several joins. Only the
			// joins of the new schema are followed.
			if (reached.add(table)) {
				// Tables are compared by reference, so a table counts as unchanged only when both
				// versions hold the same object.
				if (previous.tables().get(table) != next.tables().get(table)) {
					return true;
				}
				for (final ITableJoin join : next.getDatabaseSchema().getJoins()) {
					if (join.getSourceTableName().equals(table)) {
						toVisit.add(join.getTargetTableName());
					}
				}
			}
		}
		return false;
	}

	/** Gives a listener the records added, deleted and updated in a list view. */
	private static void listChanges(
			final Registration registration,
			final ListView view,
			final StreamingViewId id,
			final DatabaseVersion previous,
			final DatabaseVersion next,
			final CountedCompleter<?> root) {
		final IAsyncCompositeViewListener.IAsyncListViewListener listener = registration.listener.getListListener(id);
		if (registration.listener.sendOnlyDataChangeEvent(id)) {
			listener.dataChangedAsync(id, root);
			return;
		}
		// Both versions of the whole view are read, so the cost follows the size of the view, not
		// the number of changes.
		final Map<Object, ViewRecord> before = records(view, previous);
		final Map<Object, ViewRecord> after = records(view, next);
		final boolean dictionarized = registration.options.isDictionarizedListStream();
		final IPartitioning partitioning = view.getPartitioning();
		// A TreeMap sends the partitions in ascending order.
		final TreeMap<Integer, PartitionChanges> changes = new TreeMap<>();
		before.forEach((identity, old) -> {
			final ViewRecord current = after.get(identity);
			if (current == null) {
				changes.computeIfAbsent(old.partition(partitioning), p -> new PartitionChanges()).deleted.add(old);
			} else if (!Arrays.equals(old.plain, current.plain)) {
				final int oldPartition = old.partition(partitioning);
				final int newPartition = current.partition(partitioning);
				if (oldPartition == newPartition) {
					final PartitionChanges partitionChanges = changes.computeIfAbsent(oldPartition, p -> new PartitionChanges());
					partitionChanges.updatedFrom.add(old);
					partitionChanges.updatedTo.add(current);
				} else {
					changes.computeIfAbsent(oldPartition, p -> new PartitionChanges()).deleted.add(old);
					changes.computeIfAbsent(newPartition, p -> new PartitionChanges()).added.add(current);
				}
			}
		});
		after.forEach((identity, current) -> {
			if (!before.containsKey(identity)) {
				changes.computeIfAbsent(current.partition(partitioning), p -> new PartitionChanges()).added.add(current);
			}
		});
		// All blocks, including the deleted and previous records, use the record format of the
		// plan for the new version.
		final IRecordFormat format = view.query.planFor(next.getQueryManager()).recordFormat(dictionarized);
		// Within a partition, deletions are sent first, then updates, then additions.
		changes.forEach((partition, partitionChanges) -> {
			if (!partitionChanges.deleted.isEmpty()) {
				listener.recordsDeletedAsync(id, partition, block(format, partitionChanges.deleted, dictionarized), root);
			}
			if (!partitionChanges.updatedFrom.isEmpty()) {
				listener.recordsUpdatedAsync(
						id,
						partition,
						block(format, partitionChanges.updatedFrom, dictionarized),
						block(format, partitionChanges.updatedTo, dictionarized),
						root);
			}
			if (!partitionChanges.added.isEmpty()) {
				listener.recordsAddedAsync(id, partition, block(format, partitionChanges.added, dictionarized), root);
			}
		});
	}

	/** The records of a list view at a version, by identity. */
	private static Map<Object, ViewRecord> records(final ListView view, final DatabaseVersion version) {
		final QueryPlan plan = view.query.planFor(version.getQueryManager());
		final Map<Object, ViewRecord> records = new LinkedHashMap<>();
		// Without key fields the identity is the row, so new values in the same row count as an
		// update.
		final boolean keyed = !version.getDatabaseSchema().getTable(plan.baseTable).getKeyFieldNames().isEmpty();
		QueryExecution.scan(version, plan, Map.of(), QueryExecution.Deadline.NONE, reader -> {
			final Object identity = keyed ? reader.base.keyOf(reader.row()) : (Object) reader.row();
			// A record with an identity already read replaces the earlier one.
			records.put(
					identity,
					new ViewRecord(plan.read(reader, false), plan.read(reader, true), plan.recordFormat(true)));
			return true;
		});
		return records;
	}

	/** Puts records in a block. */
	private static ChunkSetRecordBlock block(final IRecordFormat format, final List<ViewRecord> records, final boolean dictionarized) {
		// The capacity is at least one, even for an empty list.
		final ChunkSetRecordBlock block = new ChunkSetRecordBlock(format, Math.max(1, records.size()));
		for (int row = 0; row < records.size(); row++) {
			final Object[] values = dictionarized ? records.get(row).dictionarized : records.get(row).plain;
			for (int c = 0; c < values.length; c++) {
				block.write(row, c, values[c]);
			}
			block.writeComplete(row);
		}
		return block;
	}

	/**
	 * Gives a listener the aggregates of an aggregate view whose tables changed: the aggregates of
	 * each partition of the previous version are removed, then those of the new version added.
	 */
	private static void aggregateChanges(
			final Registration registration,
			final AggregateView view,
			final StreamingViewId id,
			final DatabaseVersion previous,
			final DatabaseVersion next,
			final CountedCompleter<?> root) {
		final IAsyncCompositeViewListener.IAsyncAggregateViewListener listener = registration.listener.getAggregateListener(id);
		final TreeMap<Integer, AggregateQueryResult> before = aggregates(view, previous);
		final TreeMap<Integer, AggregateQueryResult> after = aggregates(view, next);
		// This is checked before any event. With no previous aggregates nothing needs removing, so
		// such listeners are still served. The exception goes through onSelfFailure like any
		// listener failure.
		if (!before.isEmpty() && !registration.listener.supportsConditionalRemoveWhere(id)) {
			throw new UnsupportedOperationException(
					"The aggregates of the view " + id + " changed, but its listener cannot remove its previous aggregates.");
		}
		final Set<Integer> partitions = new TreeSet<>(before.keySet());
		partitions.addAll(after.keySet());
		// The partitions are visited in ascending order. A partition only in the previous version
		// is just removed, and one only in the new version is just added.
		for (final int partition : partitions) {
			if (before.containsKey(partition)) {
				// The TRUE condition removes every aggregate of the partition before the new ones
				// are added.
				listener.removeWhereAsync(id, partition, BaseConditions.TRUE, root);
			}
			if (after.containsKey(partition)) {
				listener.aggregatesAddedAsync(id, partition, after.get(partition), root);
			}
		}
	}

	/** The aggregates of an aggregate view at a version, by partition. */
	private static TreeMap<Integer, AggregateQueryResult> aggregates(final AggregateView view, final DatabaseVersion version) {
		final var query = view.query.getUnderlyingQuery();
		return QueryExecution.aggregate(
				version,
				view.query.planFor(version.getQueryManager()),
				query.getAggregations(),
				query.getChunkSize(),
				Map.of(),
				query.getPartitioning(),
				com.ixdaro.tech.aggregation.internal.tracker.impl.UnLimitedRetrievalResultTracker::getInstance,
				QueryExecution.Deadline.NONE);
	}

	/** A record of a list view, as plain values and dictionarized. */
	private static final class ViewRecord {

		final Object[] plain;

		final Object[] dictionarized;

		private final IRecordFormat dictionarizedFormat;

		ViewRecord(final Object[] plain, final Object[] dictionarized, final IRecordFormat dictionarizedFormat) {
			this.plain = plain;
			this.dictionarized = dictionarized;
			this.dictionarizedFormat = dictionarizedFormat;
		}

		/** The partition of the record, computed on its dictionarized values. */
		int partition(final IPartitioning partitioning) {
			// The partition is always computed on the dictionarized values, whatever form the
			// listener streams.
			return partitioning.getPartitionId(new ArrayRecordReader(this.dictionarized, this.dictionarizedFormat));
		}
	}

	/** The changes of the records of a partition of a list view. */
	private static final class PartitionChanges {
		final List<ViewRecord> deleted = new ArrayList<>();
		final List<ViewRecord> updatedFrom = new ArrayList<>();
		final List<ViewRecord> updatedTo = new ArrayList<>();
		final List<ViewRecord> added = new ArrayList<>();
	}

	/** A registered listener, with its views and options. */
	private static final class Registration {

		final Map<IStreamedView, StreamingViewId> views;

		final IAsyncCompositeViewListener listener;

		final RegistrationOptionsInternal options;

		Registration(
				final Map<IStreamedView, StreamingViewId> views,
				final IAsyncCompositeViewListener listener,
				final RegistrationOptionsInternal options) {
			this.views = views;
			// A null listener fails at registration rather than at a commit.
			this.listener = Objects.requireNonNull(listener);
			this.options = options;
		}
	}

	/** A view of the records of a list query. */
	private static final class ListView implements IQueryBasedStreamedView.IListQueryBasedStreamedView {

		final PreparedListQuery query;

		ListView(final PreparedListQuery query) {
			this.query = query;
		}

		@Override
		public IInternalPreparedListQuery getUnderlyingQuery() {
			return this.query;
		}

		@Override
		public String toString() {
			return "ListView{" + this.query.describe() + "}";
		}
	}

	/** A view of the aggregates of an aggregate query. */
	private static final class AggregateView implements IQueryBasedStreamedView.IAggregateQueryBasedStreamedView {

		final PreparedAggregateQuery query;

		AggregateView(final PreparedAggregateQuery query) {
			this.query = query;
		}

		@Override
		public IPreparedAggregateQuery getUnderlyingQuery() {
			return this.query;
		}

		@Override
		public String toString() {
			return "AggregateView{" + this.query.describe() + "}";
		}
	}
}
