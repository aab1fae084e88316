package com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl.alternate.drilldown;

import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl.AxisHierarchy;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl.alternate.AlternateMapping;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl.alternate.observability.alternate.AlternateMappingDrilldownJfrEvent;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.axis.ITransactionalAxisMember;
import com.ixdaro.tech.chunks.internal.pool.impl.AtotiPools;
import com.ixdaro.tech.chunks.internal.pool.impl.AtotiThreadPool;
import com.ixdaro.tech.concurrency.internal.impl.CompletionSync;
import com.ixdaro.tech.concurrency.internal.util.AAsyncConsumer;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Contributes to {@link AxisHierarchy} based on the {@link AlternateMapping}.
 *
 */
public final class SharedMemberSubTreeContributor implements ISharedMemberSubTreesContributor {

	/** The count of level in the cube. */
	private final int levelCount;

	/** The number of generated members processed by an individual thread. */
	private final int membersPerTask;

	/** The number of threads generating alternate mapping deltas. */
	private final int deltaNumber;

	/** The known member leaves of a given standard discriminator. */
	private final Map<Object, Set<IAxisMember>> standardMemberLeaves;

	/** {@link IWritableDictionary} for each level. */
	private final IWritableDictionary<Object>[] levelDictionaries;

	/** The count of children for each standard discriminator. */
	private final Map<Object, Long> standardMemberCounts;

	/**
	 * Lock and wait/notify point shared by the producer in blockUntilSpaceInQueue and every
	 * DeltaContributor after it processes an item.
	 */
	private final Object queueMonitor = new Object();

	/**
	 * Constructor.
	 *
	 * @param hierarchyInfo
	 * 		the hierarchy info of the derived hierarchy
	 * @param levelCount
	 * 		the size of the last member in the delta path
	 * @param levelDictionaries
	 * 		the currently allocated dictionaries
	 */
	public SharedMemberSubTreeContributor(
			final IHierarchyInfo hierarchyInfo,
			final int levelCount,
			final IWritableDictionary<Object>[] levelDictionaries) {
		// Fresh maps here; only spawn passes existing maps, so spawned contributors share and
		// mutate the same standard leaves and counts.
		this(hierarchyInfo, levelCount, levelDictionaries, new HashMap<>(), new HashMap<>());
	}

	private SharedMemberSubTreeContributor(
			final IHierarchyInfo hierarchyInfo,
			final int levelCount,
			final IWritableDictionary<Object>[] levelDictionaries,
			final Map<Object, Set<IAxisMember>> standardMemberLeaves,
			final Map<Object, Long> standardMemberCounts) {

		// A non-numeric property throws NumberFormatException from the constructor; the default
		// batch is 1000 items.
		this.membersPerTask = Integer.parseInt(
				hierarchyInfo.getProperties().getProperty(ALTERNATE_BATCH_SIZE, "1000"));
		// Also the number of delta hierarchies produced; a value of 0 would leave no queue and
		// make the modulo in createContributionTask divide by zero.
		this.deltaNumber = Integer.parseInt(
				hierarchyInfo.getProperties().getProperty(ALTERNATE_MAPPING_CONTRIBUTION_THREADS, "1"));

		this.levelCount = levelCount;
		this.levelDictionaries = levelDictionaries;
		this.standardMemberLeaves = standardMemberLeaves;
		this.standardMemberCounts = standardMemberCounts;
	}

	private void addStandardMemberLeaves(
			final Object discriminator,
			final List<IAxisMember> leaves) {
		this.standardMemberLeaves
				.computeIfAbsent(discriminator, __ -> new HashSet<>())
				.addAll(leaves);
	}

	private void addStandardMemberCount(
			final Object discriminator,
			final long count) {
		// Overwrites any earlier count for the same discriminator; the last registration wins.
		this.standardMemberCounts.put(discriminator, count);
	}

	@Override
	public AxisHierarchy[] contributeSharedMemberSubTrees(
			final AxisHierarchy sourceTree,
			final AlternateMapping sourceMembersToTargetMembers,
			final AlternateMapping localMembersToTargetMembers) {

		AlternateMappingDrilldownJfrEvent jfrEvent = new AlternateMappingDrilldownJfrEvent(
				sourceTree.getHierarchyInfo().getIdentifier(),
				levelCount);
		jfrEvent.begin();

		// One delta hierarchy per consumer so each consumer writes only to its own hierarchy.
		AxisHierarchy[] sharedDeltas = new AxisHierarchy[deltaNumber];
		for (int i = 0; i < deltaNumber; i++) {
			sharedDeltas[i] = new AxisHierarchy(sourceTree.getHierarchyInfo(), sourceTree.getLevels());
		}

		DeltaContributor[] deltaContributors = new DeltaContributor[sharedDeltas.length];
		CompletionSync sync = new CompletionSync();
		for (int i = 0; i < sharedDeltas.length; i++) {
			// Each consumer holds one pending count on the sync, so sync.invoke only returns once
			// all of them have completed.
			sync.addToPendingCount(1);
			deltaContributors[i] = new DeltaContributor(sync, sharedDeltas[i], levelCount);
		}

		// Reused for every entry; this works because the forEach runs on the calling thread.
		Object[] childSourcePattern = new Object[this.levelCount];
		AtomicInteger counter = new AtomicInteger(0);
		AtomicInteger sharedDeltaIndex = new AtomicInteger(0);
		sourceMembersToTargetMembers.forEach(entry -> {
			Set<IAxisMember> localTargetMembers = localMembersToTargetMembers.getOrDefault(
					entry.getKey(),
					new HashSet<>(0));
			Object[] sourcePath = entry.getKey().getObjectPath();
			System.arraycopy(sourcePath, 0, childSourcePattern, 0, sourcePath.length);
			// Nulls after the source path act as wildcards, so retrieveMembers returns every
			// member under the source key.
			Arrays.fill(childSourcePattern, sourcePath.length, childSourcePattern.length, null);

			for (IAxisMember targetMember : entry.getValue()) {
				(localTargetMembers.contains(targetMember)
						? this.standardMemberLeaves.get(entry.getKey().getDiscriminator()).stream()
						: sourceTree.retrieveMembers(childSourcePattern)
						.stream().map(ITransactionalAxisMember::toImmutableMember))
						.forEach(
								m -> createContributionTask(
										sharedDeltas,
										sharedDeltaIndex,
										counter,
										new DeltaContributorItem(
												m,
												targetMember,
												sourcePath
										),
										deltaContributors,
										jfrEvent
								)
						);
				// Removing the handled target keeps the later local-mapping pass from emitting the
				// same pair twice. This mutates the set held by localMembersToTargetMembers.
				localTargetMembers.remove(targetMember);
			}
		});
		localMembersToTargetMembers.forEach(
				entry -> createContributionTaskForLocalMapping(
						entry.getKey(),
						entry.getValue(),
						sharedDeltas,
						sharedDeltaIndex,
						counter,
						deltaContributors,
						jfrEvent
				)
		);

		// complete() presumably lets each consumer finish after its queue drains. A failure
		// recorded by any consumer is rethrown before and after waiting on the sync.
		for (DeltaContributor deltaContributor : deltaContributors) {
			deltaContributor.complete();
			if (deltaContributor.processThrowable != null) {
				throw new IxdaRoRuntimeException(deltaContributor.processThrowable);
			}
		}
		// Blocks until every consumer has released its pending count.
		sync.invoke();
		for (DeltaContributor deltaContributor : deltaContributors) {
			if (deltaContributor.processThrowable != null) {
				throw new IxdaRoRuntimeException(deltaContributor.processThrowable);
			}
		}

		jfrEvent.endGlobal();
		if (jfrEvent.isEnabled()) {
			jfrEvent.setShallowHeapFootPrint(this.getShallowHeapFootPrint());
		}
		// The heap footprint is only computed when the event is enabled, since it walks every leaf
		// set.
		jfrEvent.commitAndLog();
		return sharedDeltas;
	}

	private void createContributionTaskForLocalMapping(
			final IAxisMember key,
			final Set<IAxisMember> value,
			final AxisHierarchy[] sharedDeltas,
			final AtomicInteger sharedDeltaIndex,
			final AtomicInteger counter,
			final DeltaContributor[] deltaContributors,
			final AlternateMappingDrilldownJfrEvent jfrEvent) {
		Object[] sourcePath = key.getObjectPath();
		// Assumes addToStandardMembers registered this discriminator; otherwise the loop throws
		// NullPointerException.
		Set<IAxisMember> sourceLeaves = this.standardMemberLeaves.get(key.getDiscriminator());
		for (IAxisMember targetMember : value) {
			for (IAxisMember childSourceMember : sourceLeaves) {
				createContributionTask(
						sharedDeltas,
						sharedDeltaIndex,
						counter,
						new DeltaContributorItem(childSourceMember, targetMember, sourcePath),
						deltaContributors,
						jfrEvent);
			}
		}
	}

	private void createContributionTask(
			final AxisHierarchy[] sharedDeltas,
			final AtomicInteger sharedDeltaIndex,
			final AtomicInteger counter,
			final DeltaContributorItem item,
			final DeltaContributor[] queueProcessors,
			final AlternateMappingDrilldownJfrEvent jfrEvent) {
		// Items go to the current queue until a batch of membersPerTask is reached, then a less
		// busy queue is chosen. With 3 queues and index 4, queue 1 is used.
		int sharedDeltaIndexValue = sharedDeltaIndex.get() % sharedDeltas.length;
		jfrEvent.recordContributionTask();
		queueProcessors[sharedDeltaIndexValue].accept(item);
		// getAndIncrement compares the value before increment, so a batch holds membersPerTask + 1
		// items. With 1000, the switch happens on the 1001st item.
		if (counter.getAndIncrement() >= this.membersPerTask) {
			counter.set(0);
			sharedDeltaIndex.set(blockUntilSpaceInQueue(queueProcessors, 10, sharedDeltaIndexValue));
		}
	}

	/**
	 * Back-pressure: starts after previousIndex and picks the first queue with at most maxSize
	 * pending items. Waits on the monitor otherwise; a failure in any queue checked is rethrown.
	 */
	private int blockUntilSpaceInQueue(
			final DeltaContributor[] queueProcessors,
			final int maxSize,
			final int previousIndex) {
		int queueIndex = previousIndex;
		synchronized (queueMonitor) {
			// Every queue is checked again after each wake-up, since notifyAll fires after any
			// single processed item.
			for (; ; ) {
				for (int i = 0; i < queueProcessors.length; i++) {
					queueIndex = (queueIndex + 1) % queueProcessors.length;
					if (queueProcessors[queueIndex].processThrowable != null) {
						throw new IxdaRoRuntimeException(queueProcessors[queueIndex].processThrowable);
					}
					if (queueProcessors[queueIndex].getPendingElementsCount() <= maxSize) {
						return queueIndex;
					}
				}
				try {
					queueMonitor.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new IxdaRoRuntimeException("Interrupted while waiting for queue space", e);
				}
			}
		}
	}

	/** Contributes to a {@link AxisHierarchy}. */
	private final class DeltaContributor extends AAsyncConsumer<DeltaContributorItem> {

		/** The derived {@link AxisHierarchy} that will contain the mapping */
		private final AxisHierarchy sharedDelta;

		/** The values of the target path that will be used within the newly crafted prefix. */
		private final Object[] childTargetPath;

		/** The throwable thrown during the delta processing. */
		@Nullable
		private Throwable processThrowable;

		/**
		 * Counts items accepted but not yet processed. Used as the queue length for back-pressure.
		 */
		private final AtomicInteger taskCount = new AtomicInteger(0);

		private DeltaContributor(
				final CountedCompleter<?> parentCompleter,
				final AxisHierarchy sharedDelta,
				final int childTargetPathSize) {
			// Registers as a child of the shared sync, presumably adding one pending count to it.
			super(parentCompleter, 1);
			this.sharedDelta = sharedDelta;
			this.childTargetPath = new Object[childTargetPathSize];
		}

		@Override
		protected void forkOrSubmitTask(final ForkJoinTask<?> task) {
			AtotiThreadPool.submitOrFork(AtotiPools.commonPool(), task);
		}

		@Override
		public void accept(final DeltaContributorItem deltaContributorItem) {
			taskCount.incrementAndGet();
			super.accept(deltaContributorItem);
		}

		@Override
		protected void process(final DeltaContributorItem item) {
			// After the first failure the remaining items are skipped, but each still decrements
			// taskCount below so waiting producers are not stuck.
			if (processThrowable != null) {
				return;
			}
			try {
				contributeChildMember(item);
			} catch (Throwable t) {
				processThrowable = t;
			}

			taskCount.decrementAndGet();
			// Wakes the producer blocked in blockUntilSpaceInQueue now that this queue has shrunk.
			synchronized (SharedMemberSubTreeContributor.this.queueMonitor) {
				SharedMemberSubTreeContributor.this.queueMonitor.notifyAll();
			}
		}

		public long getPendingElementsCount() {
			return taskCount.get();
		}

		private void contributeChildMember(final DeltaContributorItem item) {
			//We have the mapping from a childSourceMember to targetMember. A non null item is then theoretically enough
			Object[] targetPath = item.targetMember().getObjectPath();
			Object[] sourcePath = item.sourcePath();

			// we first need to replace the common discriminator by the targetMember path
			final int offset = targetPath.length - sourcePath.length;
			// Overwrites the prefix of a buffer reused across items. Entries past the prefix are
			// overwritten below.
			System.arraycopy(targetPath, 0, this.childTargetPath, 0, targetPath.length);

			// the "_DATAMEMBER_" is added at the end of the sharedChild without filling the path with null
			// we search the actual source member who is still of interest
			IAxisMember childSourceMember = item.childSourceMember();
			IAxisMember currentSourceMember = childSourceMember;
			// Climbs past source levels that would fall beyond the end of the target path.
			while (currentSourceMember.getDepth() + offset >= this.childTargetPath.length) {
				currentSourceMember = currentSourceMember.getParent();
			}

			// We then add the source member used to detect the mapping to the selected target member (up to its parent)
			while (currentSourceMember.getDepth() > sourcePath.length - 1) {
				int childTargetIndex = currentSourceMember.getDepth() + offset;
				this.childTargetPath[childTargetIndex] = currentSourceMember.getDiscriminator();
				SharedMemberSubTreeContributor.this.levelDictionaries[childTargetIndex].map(
						currentSourceMember.getDiscriminator());
				currentSourceMember = currentSourceMember.getParent();
			}

			/* we now need to "_DATAMEMBER_" the rest of the children which can be anywhere depending on their level*/
			for (int childTargetIndex = targetPath.length + childSourceMember.getDepth() + 1 - sourcePath.length;
					childTargetIndex < this.childTargetPath.length; childTargetIndex++) {
				childTargetPath[childTargetIndex] = "_DATAMEMBER_";
				SharedMemberSubTreeContributor.this.levelDictionaries[childTargetIndex].map("_DATAMEMBER_");
			}

			// Assumes a count is registered for the child discriminator; otherwise unboxing throws
			// NullPointerException.
			this.sharedDelta.contributeMember(
					this.childTargetPath,
					standardMemberCounts.get(childSourceMember.getDiscriminator()).longValue());
		}

	}

	/**
	 * Item to process by the {@link DeltaContributor} when performing parallel execution of the
	 * mapping ({@link AlternateMapping}) to a {@link AxisHierarchy}.
	 *
	 * @param childSourceMember member of the source tree of the alternate hierarchy
	 * @param targetMember      the target member mapped
	 * @param sourcePath        source path to use to detect a change during the mapping
	 */
	public record DeltaContributorItem(IAxisMember childSourceMember, IAxisMember targetMember, Object[] sourcePath) {}

	/**
	 * Register a new discriminator within the standard members contributor.
	 *
	 * @param sourceTree
	 * 		the corresponding tree
	 * @param sourcePath
	 * 		the member path
	 * @param level
	 * 		the discriminator level
	 */
	@Override
	public void addToStandardMembers(
			final AxisHierarchy sourceTree,
			final Object[] sourcePath,
			final int level) {
		List<IAxisMember> sourceMembers = new ArrayList<>();
		sourceTree.membersIterator(sourcePath).forEachRemaining((sourceMember) -> {
			IAxisMember axisMember = sourceMember.toImmutableMember();
			sourceMembers.add(axisMember);
			addStandardMemberCount(axisMember.getDiscriminator(), sourceMember.getContributorsCount());
		});
		// Leaves are grouped under the path value at the discriminator level, so the same value on
		// several paths merges into one set.
		addStandardMemberLeaves(sourcePath[level], sourceMembers);
	}

	/**
	 * Create a new contributor with a separate lazy tree but sharing the standard member contributor
	 *
	 * @param dictionariesToCheck
	 * 		the write able dictionaries
	 * @param hierarchyInfo
	 * 		hierarchy info to derive
	 * @return the spawned contributor
	 */
	@Override
	public ISharedMemberSubTreesContributor spawn(
			final IWritableDictionary<Object>[] dictionariesToCheck,
			final IHierarchyInfo hierarchyInfo) {
		return new SharedMemberSubTreeContributor(
				hierarchyInfo,
				levelCount,
				dictionariesToCheck,
				this.standardMemberLeaves,
				this.standardMemberCounts);
	}

	/**
	 * Imitates the given contributor after the common prefix.
	 *
	 * @param commonContributor
	 * 		the common alternate member mapper to imitate
	 * @param commonPrefixMember
	 * 		the common prefix member of the deltas
	 * @param newSharedDelta
	 * 		the member of the shared delta
	 */
	@Override
	public void imitate(
			final ISharedMemberSubTreesContributor commonContributor,
			final IAxisMember commonPrefixMember,
			final IAxisMember newSharedDelta) {
		// Only contributors of this type carry shared state to copy. Anything else is ignored.
		if (!(commonContributor instanceof SharedMemberSubTreeContributor castedPreviousContributor)) {
			return;
		}
		if (castedPreviousContributor.standardMemberCounts.containsKey(commonPrefixMember.getDiscriminator())) {
			this.standardMemberCounts.put(
					newSharedDelta.getDiscriminator(),
					castedPreviousContributor.standardMemberCounts.get(commonPrefixMember.getDiscriminator()));
		}
		this.recursivelyAddMember(
				castedPreviousContributor,
				commonPrefixMember,
				newSharedDelta,
				commonPrefixMember,
				newSharedDelta
		);
	}

	/**
	 * Walks both members up their parent chains together, registering newMemberToAdd as a leaf of
	 * each new ancestor. This mirrors the leaves the previous contributor had for each old
	 * ancestor.
	 */
	private void recursivelyAddMember(
			final SharedMemberSubTreeContributor previousContributor,
			@Nullable final IAxisMember previousMemberToMap,
			@Nullable final IAxisMember newMemberToMap,
			final IAxisMember previousMemberToAdd,
			final IAxisMember newMemberToAdd) {
		// The root has been passed. Both chains are assumed to be the same depth, since
		// newMemberToMap is not null-checked.
		if (previousMemberToMap == null) {
			return;
		}
		// Stop climbing once the leaf was already registered for this ancestor
		if (previousContributor.standardMemberLeaves.containsKey(previousMemberToMap.getDiscriminator()) &&
				previousContributor.standardMemberLeaves.get(previousMemberToMap.getDiscriminator())
						.contains(previousMemberToAdd) &&
				!this.standardMemberLeaves
						.computeIfAbsent(newMemberToMap.getDiscriminator(), __ -> new HashSet<>())
						.add(newMemberToAdd)) {
			return;
		}
		this.recursivelyAddMember(previousContributor,
				previousMemberToMap.getParent(),
				newMemberToMap.getParent(),
				previousMemberToAdd,
				newMemberToAdd);
	}

	/**
	 * Retrieves the contributor's memory consumption.
	 *
	 * @return The memory consumption of the contributor
	 */
	@Override
	public long getShallowHeapFootPrint() {
		long heapFootprint = 0L;
		// Shallow sizes plus a fixed 4 bytes per map or set, with 12 more for this object. The
		// members in the sets are not counted.
		heapFootprint += AMemoryStatistic.getShallowHeapFootprint((HashMap<?, ?>) this.standardMemberLeaves) + 4L;

		for (Set<IAxisMember> member : this.standardMemberLeaves.values()) {
			heapFootprint += AMemoryStatistic.getShallowHeapFootprint((HashSet<?>) member) + 4L;
		}

		heapFootprint += AMemoryStatistic.getShallowHeapFootprint((HashMap<?, ?>) this.standardMemberCounts) + 4L;
		heapFootprint += 12L;

		return heapFootprint;
	}

	/**
	 * @return true if the drilldown mechanism is current used by a hierarchy, false otherwise
	 */
	@Override
	public boolean isDrillDownEnabled() {
		return true;
	}
}
