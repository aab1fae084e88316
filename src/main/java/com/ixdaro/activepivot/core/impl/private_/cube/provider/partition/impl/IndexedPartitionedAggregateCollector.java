/*
 * Splits each incoming contribution (fact records, pre-aggregated points or remove-where requests)
 * by target partition, then queues one task per non-empty partition on that partition's own
 * transaction. The target partition is either deduced from the source partition id, when the
 * feeding context is implied or the partitioning is a PartiallyKnownPartitioning, or found by
 * scanning every record or point. All tasks of one call share a ContributionTaskJoiner, which
 * holds one pending unit on the caller's completer until every task has finished. Drop conditions
 * can drop a whole partition instead of contributing to it, and the dropped collectors stay
 * visible to isEmpty and forEachCollector.
 */
package com.ixdaro.activepivot.core.impl.private_.cube.provider.partition.impl;

import com.ixdaro.activepivot.core.impl.private_.contribution.impl.AggregatedContributionBuilder;
import com.ixdaro.activepivot.core.impl.private_.contribution.impl.GlobalContributionHolder;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.bitmap.impl.ABitmapAggregateCollector;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.bitmap.impl.AIndexedAggregateProviderTransaction;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.impl.CollectorUtils;
import com.ixdaro.activepivot.core.intf.internal.contribution.AggregateRemoveWhereHolder;
import com.ixdaro.activepivot.core.intf.internal.contribution.ContributionException;
import com.ixdaro.activepivot.core.intf.internal.contribution.IAggregatedContributionHolder;
import com.ixdaro.activepivot.core.intf.internal.contribution.IGlobalContributionHolder;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IAdvancedPartitioned;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IAggregateCollector;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IMultiVersionAggregateProvider;
import com.ixdaro.tech.aggregation.internal.store.IAggregateStore;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.chunks.internal.impl.IntArrayReaderWithMapping;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;
import com.ixdaro.tech.core.api.time.ITimestamp;
import com.ixdaro.tech.core.internal.trove.impl.QSynchronizedIntObjectMap;
import com.ixdaro.tech.dictionaries.internal.IPointList;
import com.ixdaro.tech.partitioning.internal.IPartitioning;
import com.ixdaro.tech.partitioning.internal.impl.PartiallyKnownPartitioning;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.internal.block.FilteredRecordBlock;
import com.ixdaro.tech.records.internal.impl.Records;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.procedure.TIntObjectProcedure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

public class IndexedPartitionedAggregateCollector extends APartitionedAggregateCollector implements IAdvancedPartitioned {

	/**
	 * Holds the collectors of partitions dropped during a removal, keyed by partition id;
	 * dropCollector fills it only when removal is true. While contributing it is wrapped in a
	 * synchronized map.
	 */
	protected TIntObjectMap<IAggregateCollector> droppedCollectors =
			new QSynchronizedIntObjectMap<>(new TIntObjectHashMap<>());

	protected IndexedPartitionedAggregateCollector(
			final AIndexedPartitionedAggregateProviderTransaction transaction,
			final boolean removal
	) {
		super(transaction, removal);
	}
	
	@Override
	protected void finalizeForCommit() {
		super.finalizeForCommit();
		// Swaps the synchronized wrapper for its underlying map; the cast expects the wrapper, so
		// this must run only once per collector.
		this.droppedCollectors = ((QSynchronizedIntObjectMap<IAggregateCollector>) this.droppedCollectors).getUnderlying();
	}

	@Override
	public void contribute(final IGlobalContributionHolder holder, final CountedCompleter<?> parent) throws ContributionException {
		// Splits first, so drop conditions are checked per target partition on the already
		// filtered and split content.
		final TIntObjectMap<IGlobalContributionHolder> partitionContents = partitionContributions(holder);

		if (holder.getDropConditionsFields() != null) {
			// There is at least one condition of drop. One must try to drop each compatible partition.
			// Loops through all partitions of the contribution and tries to drop them in case they are compatible with the drop conditions.
			// Each partition can be dropped at most once.
			partitionContents.retainEntries((partitionId, partitionContent) ->
					!tryContributeAsDrop(partitionContent.getDropConditionsFields(), partitionId)
			);
		}

		// Partitions that were dropped above are no longer in the map, so they get no fact task.
		final List<ContributionTask> tasksToRun =
				createContributionTasks(parent, partitionContents, CollectorUtils::contributeFacts);
		submitContributionTasks(tasksToRun);
	}

	@Override
	public void contribute(
			final IAggregatedContributionHolder holder,
			final CountedCompleter<?> parent
	) {
		// Unlike the fact path, no contribution filter is applied to aggregated points.
		final TIntObjectMap<IAggregatedContributionHolder> partitionContents = partitionContributions(holder);
		final List<ContributionTask> tasksToRun =
				createContributionTasks(parent, partitionContents, CollectorUtils::contributeAggregates);
		submitContributionTasks(tasksToRun);
	}

	@Override
	public TIntObjectMap<IGlobalContributionHolder> partitionContributions(final IGlobalContributionHolder contributions) {
		// With a deducible target, the whole holder goes to one partition, though the contribution
		// filter still removes records.
		if (canDeduceTargetPartition()) {
			final int partitionId = deduceTargetPartition(contributions.getPartitionId());
			return prepareContentForSinglePartition(contributions, partitionId);
		} else {
			// Otherwise, scan the contributions to find the target partition of each record
			final IPartitioning partitioning = this.transaction.getBase().getPartitioning();
			// Each record is handed to the provider partitioning one by one to find its partition.
			return prepareContentForTargetPartitions(contributions, partitioning::getPartitionId);
		}
	}

	@Override
	public TIntObjectMap<IAggregatedContributionHolder> partitionContributions(final IAggregatedContributionHolder contributions) {
		// The holder is passed unchanged as the single entry, without copying points.
		if (canDeduceTargetPartition()) {
			final int partitionId = deduceTargetPartition(contributions.getPartitionId());
			final TIntObjectHashMap<IAggregatedContributionHolder> contents = new TIntObjectHashMap<>();
			contents.put(partitionId, contributions);
			return contents;
		} else {
			// Otherwise, scan the contributions to find the target partition of each point
			return splitSourceContentForTargetPartitions(contributions);
		}
	}

	@Override
	public void removeWhere(
			final AggregateRemoveWhereHolder holder,
			final CountedCompleter<?> parent
	) {
		final TIntObjectMap<AggregateRemoveWhereHolder> partitionContents = partitionRemoveWhere(holder);
		final List<ContributionTask> tasksToRun =
				createContributionTasks(parent, partitionContents, CollectorUtils::removeWhere);
		submitContributionTasks(tasksToRun);
	}

	@Override
	public void truncate(final CountedCompleter<?> parent) {
		final AIndexedPartitionedAggregateProviderTransaction transaction =
				(AIndexedPartitionedAggregateProviderTransaction) this.transaction;
		final AtomicReferenceArray<IMultiVersionAggregateProvider> partitions = transaction.getBase().getPartitions();
		for (int i = 0; i < partitions.length(); i++) {
			transaction.dropPartitionIfNotYet(i);
		}
	}

	@Override
	public TIntObjectMap<AggregateRemoveWhereHolder> partitionRemoveWhere(final AggregateRemoveWhereHolder holder) {
		final TIntObjectHashMap<AggregateRemoveWhereHolder> contents = new TIntObjectHashMap<>();

		// When no single target can be deduced, the same holder is sent to every partition, e.g. 4
		// partitions give keys 0 to 3 all mapped to one holder.
		if (canDeduceTargetPartition()) {
			final int partitionId = deduceTargetPartition(holder.getPartitionId());
			contents.put(partitionId, holder);
		} else {
			final AtomicReferenceArray<IMultiVersionAggregateProvider> partitions = this.transaction.getBase().getPartitions();
			for (int i = 0; i < partitions.length(); i++) {
				contents.put(i, holder);
			}
		}

		return contents;
	}

	/**
	 * Must be true before deduceTargetPartition is called, otherwise that method throws.
	 */
	private boolean canDeduceTargetPartition() {
		return transaction.getBase().getFeedingContext().isImplied() ||
				this.transaction.getBase().getPartitioning() instanceof PartiallyKnownPartitioning;
	}

	private int deduceTargetPartition(final int sourcePartitionId) {
		final IPartitioning partitioning = this.transaction.getBase().getPartitioning();

		// The implied case is tested first, so it wins when the partitioning is also partially
		// known.
		if (transaction.getBase().getFeedingContext().isImplied()) {
			// We can deduce the partition id directly from the source one, there is no need to scan the content
			return partitioning.getPartitionId(
					transaction.getBase().getFeedingContext().getStream().getPartitioning(),
					transaction.getBase().getFeedingContext().getStreamToProviderMapping(),
					sourcePartitionId);
		} else if (partitioning instanceof PartiallyKnownPartitioning) {
			// The source partition id is used as the target partition id
			return sourcePartitionId;
		} else {
			// Reached only when a caller skips the canDeduceTargetPartition check.
			throw new IllegalStateException("Cannot deduce partition ids from a single value");
		}
	}

	private TIntObjectMap<IGlobalContributionHolder> prepareContentForSinglePartition(
			final IGlobalContributionHolder contributions,
			final int partitionId
	) {
		// A null filter means every record is kept and the holder is reused as is.
		final java.util.function.Predicate<IRecordReader> contributionFilter = getContributionFilter();
		final IGlobalContributionHolder filteredContributions = contributionFilter == null ? contributions :
				filterContent(contributions, contributionFilter);

		final TIntObjectMap<IGlobalContributionHolder> contents = new TIntObjectHashMap<>();
		contents.put(partitionId, filteredContributions);
		return contents;

	}

	private IGlobalContributionHolder filterContent(
			final IGlobalContributionHolder contributions,
			final Predicate<IRecordReader> filter
	) {
		// Collects the positions of the records that pass the filter; e.g. with five records where
		// only 1 and 3 pass, the list is [1, 3].
		final TIntArrayList selectedIndexes = new TIntArrayList();
		int recordIdx = 0;
		for (final IRecordReader contribution : contributions.getContributions()) {
			if (filter.test(contribution)) {
				selectedIndexes.add(recordIdx);
			}
			recordIdx++;
		}

		return createReducedHolder(contributions, selectedIndexes);
	}

	private TIntObjectMap<IGlobalContributionHolder> prepareContentForTargetPartitions(
			final IGlobalContributionHolder contributions,
			final ToIntFunction<IRecordReader> getPartitionId
	) {
		// Index lists are filled in increasing record order, e.g. records going to partitions 2,
		// 0, 2 give {2: [0, 2], 0: [1]}. Filtered-out records land in no list, and partitions with
		// no record get no entry and hence no task.
		final Map<Integer, TIntArrayList> splitIndexes = new HashMap<>();
		final java.util.function.Predicate<IRecordReader> contributionFilter = this.getContributionFilter();
		int recordIdx = 0;
		for (final IRecordReader contribution : contributions.getContributions()) {
			// Skips records that do not match the filter predicate if any
			if ((contributionFilter == null || contributionFilter.test(contribution))) {
				final int targetPartitionId = getPartitionId.applyAsInt(contribution);
				splitIndexes.computeIfAbsent(targetPartitionId, whatever -> new TIntArrayList()).add(recordIdx);
			}
			recordIdx++;
		}

		final TIntObjectMap<IGlobalContributionHolder> contents = new TIntObjectHashMap<>();
		splitIndexes.forEach((targetPartitionId, partitionIndexes) ->
				contents.put(targetPartitionId, createReducedHolder(contributions, partitionIndexes)));
		return contents;
	}

	private TIntObjectMap<IAggregatedContributionHolder> splitSourceContentForTargetPartitions(final IAggregatedContributionHolder contributions) {
		final IPointList points = contributions.getPoints();
		final IAggregateStore aggregates = contributions.getValues();
		// The coordinate count of the first point is used as the length of every point.
		final int pointLength = points.readLength(0);
		final Map<Integer, AggregatedContributionBuilder> buildersByPartition = new HashMap<>();
		final int[] pointHolder = new int[pointLength];
		// The reader views the reused pointHolder array through the provider-to-stream mapping, so
		// each transferCoordinates below changes what the partitioning reads.
		final IPositionalReader reader = new IntArrayReaderWithMapping(
				pointHolder,
				this.transaction.getBase().getFeedingContext().getProviderToStreamMapping()
		);
		final ITimestamp timestamp = contributions.getTimestamp();
		final int maxIndex = points.size();
		for (int index = 0; index < maxIndex; index++) {
			points.transferCoordinates(index, pointHolder);
			final int partitionId = this.transaction.getBase().getPartitioning().getPartitionId(reader);
			// One builder per partition, all sharing the same aggregate store and timestamp.
			final AggregatedContributionBuilder partitionContributions = buildersByPartition.computeIfAbsent(
					partitionId, k -> new AggregatedContributionBuilder(partitionId, pointLength, timestamp, aggregates)
			);
			// The source index lets the builder take the values of this point from the shared
			// store.
			partitionContributions.contributePointAndValue(pointHolder, index);
		}

		final TIntObjectMap<IAggregatedContributionHolder> contributionsByPartition = new TIntObjectHashMap<>();
		buildersByPartition.forEach((partition, builder) -> contributionsByPartition.put(partition, builder.build()));
		return contributionsByPartition;
	}

	private static IGlobalContributionHolder createReducedHolder(
			final IGlobalContributionHolder contributions,
			final TIntArrayList indexes
	) {
		// Indexes are unique, so equal sizes means every record was kept and the original holder
		// is returned without a copy.
		if (indexes.size() == contributions.size()) {
			return contributions;
		} else {
			// A reduced holder keeps all metadata of the source and only narrows the record block;
			// an empty selection uses the shared empty block.
			return new GlobalContributionHolder(
					contributions.getHierarchicalMapping(),
					contributions.getMeasureDictionaries(),
					indexes.isEmpty() ? Records.EMPTY_RECORD_BLOCK : FilteredRecordBlock.create(contributions.getContributions(), indexes),
					contributions.getDropConditionsFields(),
					contributions.getPartitionId(),
					contributions.getTimestamp());
		}
	}

	/**
	 * Builds one task per partition entry: the partition collector is looked up and the underlying
	 * partition is created now, while the work itself runs later in the task.
	 */
	private <C> List<ContributionTask> createContributionTasks(
			final CountedCompleter<?> parent,
			final TIntObjectMap<C> partitionContents,
			final BiConsumer<ABitmapAggregateCollector<?>, C> contributingOperation) {
		final ArrayList<ContributionTask> tasksToRun = new ArrayList<>();
		final CountedCompleter<?> joiner = new ContributionTaskJoiner(parent);

		partitionContents.forEachEntry((partitionId, partitionContent) -> {
			final ABitmapAggregateCollector<?> targetCollector =
					(ABitmapAggregateCollector<?>) getCollector(partitionId);
			final IMultiVersionAggregateProvider partition =
					this.transaction.getOrCreateUnderlyingPartition(partitionId);
			final Runnable action = () -> {
				// The event type follows the removal flag; it is committed in the finally block so
				// the duration is recorded even when the operation throws.
				final Event event = this.removal ? new RemovalTaskEvent(partitionId) : new ContributionTaskEvent(partitionId);
				event.begin();
				try {
					contributingOperation.accept(targetCollector, partitionContent);
				} finally {
					event.commit();
				}
			};
			// Each task carries the pool id the base assigns to its partition.
			final int targetPoolId = this.transaction.getBase().getPoolId(partitionId);
			tasksToRun.add(new ContributionTask(targetPoolId, joiner, action, partition));
			return true;
		});
		// With n tasks, parent gets one pending unit for the whole group and the joiner gets n -
		// 1, so the joiner completes on its n-th tryComplete; e.g. 3 tasks give a joiner count of
		// 2. With no task neither count changes.
		if (!tasksToRun.isEmpty()) {
			parent.addToPendingCount(1);
			joiner.addToPendingCount(tasksToRun.size() - 1);
		}
		return tasksToRun;
	}

	private void submitContributionTasks(final List<ContributionTask> tasksToRun) {
		for (final ContributionTask task : tasksToRun) {
			// Each task goes to the transaction of its own partition, created if needed, rather
			// than to this collector's transaction.
			final AIndexedAggregateProviderTransaction<?> targetTransaction =
					(AIndexedAggregateProviderTransaction<?>) task.getAggregateProviderPartition().getOrCreateTransaction();
			targetTransaction.addTask(task);
		}
	}

	private java.util.function.Predicate<IRecordReader> getContributionFilter() {
		return this.transaction.getContributionFilter();
	}

	/**
	 * @param dropConditionsFields list of drop conditions to drop if possible, each drop condition being specified by the dropped fields
	 * @return true if the partition pointed by the target partition id is dropped. False otherwise.
	 */
	protected boolean tryContributeAsDrop(
			final List<int[]> dropConditionsFields,
			final int targetPartitionId
	) {

		// Conditions are tried in order and the first one that matches drops the partition and
		// stops the loop.
		for (final int[] dropConditionFields : dropConditionsFields) {
			final int[] reorderedFields = reorderFields(dropConditionFields);
			// A condition is usable only if all of its fields map to provider fields and the
			// partition holds a single value for them.
			if (reorderedFields != null && transaction.isPartitionedByValue(targetPartitionId, reorderedFields)) {
				assert removal;

				final AIndexedPartitionedAggregateProviderTransaction transaction =
						(AIndexedPartitionedAggregateProviderTransaction) this.transaction;

				// Dropping goes through the partitioned transaction, which skips a partition that
				// is already dropped.
				transaction.dropPartitionIfNotYet(targetPartitionId);
				return true;
			}
		}
		return false;
	}

	/**
	 * Translates stream field indexes into provider field indexes; any negative result makes the
	 * whole condition unusable and null is returned.
	 */
	private int[] reorderFields(final int[] fields) {
		final TIntIntMap streamToProviderMapping = transaction.getBase()
				.getFeedingContext()
				.getStreamToProviderMapping();
		final int[] reorderedFields = new int[fields.length];
		for (int i = 0; i < fields.length; i++) {
			reorderedFields[i] = streamToProviderMapping.get(fields[i]);
		}

		return Arrays.stream(reorderedFields).allMatch(v -> v >= 0) ? reorderedFields : null;
	}

	/**
	 * Removes the partition collector from the active ones; the assertion states that each
	 * partition is dropped at most once.
	 */
	public void dropCollector(final IAggregateCollector partitionCollector, final int targetPartitionId) {
		this.collectors.remove(targetPartitionId);
		assert !this.droppedCollectors.containsKey(targetPartitionId);
		// Only removal collectors are kept, with every point marked impacted, so commit still
		// visits them; for additions the collector is simply discarded.
		if (this.removal) {
			((ABitmapAggregateCollector<?>) partitionCollector).setAllPointsAsImpacted();
			this.droppedCollectors.put(targetPartitionId, partitionCollector);
		}
	}

	@Override
	public boolean isEmpty() {
		// Empty only when neither active nor dropped collectors remain.
		return isEmpty(this.collectors) && isEmpty(this.droppedCollectors);
	}

	@Override
	protected void forEachCollector(final TIntObjectProcedure<IAggregateCollector> procedure) {
		// Active collectors are visited before dropped ones.
		this.collectors.forEachEntry(procedure);
		this.droppedCollectors.forEachEntry(procedure);
	}

	@EqualsAndHashCode
	@ToString
	public static class ContributionTask {
		@Getter private final int poolId;
		@Getter private final CountedCompleter<?> externalParentToNotify;
		@Getter private final Runnable runnable;
		@Getter private final IMultiVersionAggregateProvider aggregateProviderPartition;

		public ContributionTask(
				final int poolId,
				final CountedCompleter<?> externalParentToNotify,
				final Runnable runnable,
				final IMultiVersionAggregateProvider
						aggregateProviderPartition
		) {
			this.poolId = poolId;
			this.externalParentToNotify = externalParentToNotify;
			this.runnable = runnable;
			this.aggregateProviderPartition = aggregateProviderPartition;
		}
	}

	/**
	 * Counts the tasks of one contribution call and releases the caller's completer once; it never
	 * computes anything itself.
	 */
	private static class ContributionTaskJoiner extends CancellableCountedCompleter<Void> {

		private final CountedCompleter<?> parentCompleter;

		protected ContributionTaskJoiner(final CountedCompleter<?> completer) {
			// Has no completer of its own, so its completion does not propagate by itself; it only
			// takes the interruptor retrieved from the given completer.
			super(null, retrieveInterruptor(completer));
			this.parentCompleter = completer;
		}

		@Override
		protected void computeSafely() throws Throwable {
			// This class only houses the logic for joining different sub-tasks. Must never be
			// called directly.
			throw new IllegalStateException("Must never be called");
		}

		@Override
		protected void onRegularCompletion(final CountedCompleter<?> caller) throws Throwable {
			// Releases the single pending unit added to the parent in createContributionTasks, by
			// running the parent's tryComplete as a new task in the current pool instead of
			// inline.
			ForkJoinTask.getPool().execute(this.parentCompleter::tryComplete);
		}

		@Override
		public boolean onExceptionalCompletion(final Throwable ex, final CountedCompleter<?> caller) {
			// A failed task still releases the parent before the default exceptional handling
			// runs, so the parent is not left waiting.
			ForkJoinTask.getPool().execute(this.parentCompleter::tryComplete);
			return super.onExceptionalCompletion(ex, caller);
		}
	}

	@Category({ "Atoti", "Server", "Cube" })
	@Label("ContributionTask")
	@Name("atoti.server.cube.ContributionTaskEvent")
	@Description("Task that merges the contribution collectors into the aggregate provider")
	private final static class ContributionTaskEvent extends Event {
		@Label("Partition Id")
		private final int partitionId;

		public ContributionTaskEvent(final int partitionId) {
			this.partitionId = partitionId;
		}
	}

	@Category({ "Atoti", "Server", "Cube" })
	@Label("RemovalTask")
	@Name("atoti.server.cube.RemovalTaskEvent")
	@Description("Task that merges the removal collectors into the aggregate provider")
	private final static class RemovalTaskEvent extends Event {
		@Label("Partition Id")
		private final int partitionId;

		public RemovalTaskEvent(final int partitionId) {
			this.partitionId = partitionId;
		}
	}
}
