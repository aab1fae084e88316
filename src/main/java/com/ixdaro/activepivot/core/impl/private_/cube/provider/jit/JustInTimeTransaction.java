/*
 * Serves a just-in-time aggregate provider's transaction: commit, async commit and rollback do
 * nothing, and its contribution and removal collectors are what location expansion reads.
 * expandLocationsAsync groups the collectors of all given transactions by partition id, and it
 * stops with an overflow mark if any collector overflowed. It then compiles the context's cube
 * filters once into a shared expansion context. It forks one ExpandLocationsTask per partition
 * under the caller's completer. Each task expands into a private buffer, then merges it into the
 * shared result while holding that result's lock, and skips the merge once the shared result has
 * overflowed.
 */
package com.ixdaro.activepivot.core.impl.private_.cube.provider.jit;

import com.ixdaro.activepivot.core.impl.internal.context.impl.ContextualCancellableCountedCompleter;
import com.ixdaro.activepivot.core.impl.internal.context.subcube.visitor.impl.FilterVisitHelper;
import com.ixdaro.activepivot.core.impl.internal.contextvalues.subcube.CubeFilterUtil;
import com.ixdaro.activepivot.core.impl.internal.cube.provider.impl.AGlobalAggregateProviderTransaction;
import com.ixdaro.activepivot.core.impl.internal.query.impl.QueryCache;
import com.ixdaro.activepivot.core.impl.private_.context.subcube.visitor.impl.DictionarizingFilterVisitor;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.impl.ExpandLocationResult;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.impl.IsPointGrantedCompiledFilter;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.impl.IsPointGrantedFilterVisitor;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextSnapshot;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ProviderCoordinate;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.internal.context.IActivePivotContext;
import com.ixdaro.activepivot.core.intf.internal.context.subcube.visitor.IFilterVisitor;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IAggregateCollector;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IExpandLocationsResult;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IGlobalAggregateCollector;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IGlobalAggregateProviderTransaction;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;
import com.ixdaro.tech.concurrency.internal.ConcurrencyUtils;
import com.ixdaro.tech.dictionaries.internal.IPointList;
import com.ixdaro.tech.mvcc.api.IEpoch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountedCompleter;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class JustInTimeTransaction
		extends AGlobalAggregateProviderTransaction<
				JustInTimeAggregateProviderBase, JustInTimeAggregateCollector> {

	/**
	 * Key handed to memoizedFilterVisit together with the query cache, naming the is-point-granted
	 * filter compilation done in doCreateExpansionContext.
	 */
	public static final String FILTER_COMPILATION_KEY = "JUST_IN_TIME_IS_POINT_GRANTED";

	public JustInTimeTransaction(JustInTimeAggregateProviderBase base) {
		super(base);
	}

	/**
	 * Returns null for a null or empty list, and otherwise one point index per non-null, non-empty
	 * collector, in list order. Example: [null, empty, c] gives a one-element list holding c's
	 * index, while [empty] gives an empty list rather than null. Each non-null entry must be a
	 * JustInTimeSinglePartitionCollector or the cast throws ClassCastException.
	 */
	private static List<IPointList> getImpactedPointsPerCollector(
			List<? extends IAggregateCollector> collectors) {
		if (collectors == null || collectors.isEmpty()) {
			return null;
		}

		final List<IPointList> impactedPointsPerList = new ArrayList<>(collectors.size());

		for (final IAggregateCollector aggregateCollector : collectors) {
			if (aggregateCollector == null) {
				continue;
			}

			final JustInTimeSinglePartitionCollector coll =
					(JustInTimeSinglePartitionCollector) aggregateCollector;
			if (!coll.isEmpty()) {
				impactedPointsPerList.add(coll.getOrCreatePointIndex());
			}
		}

		return impactedPointsPerList;
	}

	/**
	 * A DictionarizingFilterVisitor wraps a fresh IsPointGrantedFilterVisitor with the
	 * hierarchical mapping. memoizedFilterVisit applies it to all cube filters of the context,
	 * given the query cache, both epochs, the hierarchies and FILTER_COMPILATION_KEY, and builds
	 * the outcome with IsPointGrantedCompiledFilter::new.
	 */
	private static JustInTimeAggregateCollectorExpansionContext doCreateExpansionContext(
			IContext context,
			IInternalHierarchicalMapping mapping,
			List<? extends IHierarchy> hierarchies,
			long removalEpoch,
			long contributionEpoch) {
		final IFilterVisitor<Predicate<int[]>> visitor =
				new DictionarizingFilterVisitor<>(createFilterCompiler(), mapping);
		final IsPointGrantedCompiledFilter compiledFilter =
				FilterVisitHelper.memoizedFilterVisit(
						CubeFilterUtil.getAll(context),
						QueryCache.getFromContext(context),
						removalEpoch,
						contributionEpoch,
						hierarchies,
						mapping,
						visitor,
						FILTER_COMPILATION_KEY,
						IsPointGrantedCompiledFilter::new);
		return new JustInTimeAggregateCollectorExpansionContext(compiledFilter);
	}

	private static IsPointGrantedFilterVisitor createFilterCompiler() {
		return new IsPointGrantedFilterVisitor();
	}

	/**
	 * Commit, async commit and rollback are no-ops here; asyncCommit forks nothing under sync and
	 * leaves its pending count unchanged.
	 */
	@Override
	public void asyncCommit(CountedCompleter<?> sync, IEpoch epoch) {}

	@Override
	public void commit(IEpoch epoch) {}

	@Override
	public void rollback() {}

	/**
	 * Contributions and removals use the same collector class, each constructed with this
	 * transaction; getCollectorsMap later reads their per-partition collectors.
	 */
	@Override
	protected JustInTimeAggregateCollector createContributionCollector() {
		return new JustInTimeAggregateCollector(this);
	}

	@Override
	protected JustInTimeAggregateCollector createRemovalCollector() {
		return new JustInTimeAggregateCollector(this);
	}

	/**
	 * Both collector maps hold a single entry keyed by this provider's coordinate; Map.of makes
	 * them unmodifiable and throws NullPointerException for a null collector.
	 */
	@Override
	public Map<ProviderCoordinate, IGlobalAggregateCollector> getAllAddCollectors() {
		return Map.of(this.base.getProviderCoordinate(), this.getAddsCollector());
	}

	@Override
	public Map<ProviderCoordinate, IGlobalAggregateCollector> getAllRemovalCollectors() {
		return Map.of(this.base.getProviderCoordinate(), this.getRemovalsCollector());
	}

	/* (non-Javadoc)
	 *
	* Gather the collectorsMap from all the transactions and their underlying JustInTimeAggregateCollectors
	*
	* @param transactions             The transactions for which to collect the locations
	* @param locations                The locations from which the expansion starts
	* @param result                   An already created result on which the method will write the expanded locations
	*/
	@Override
	public void expandLocationsAsync(
			final CountedCompleter<?> completer,
			final List<? extends IGlobalAggregateProviderTransaction> transactions,
			final List<? extends IHierarchy> rangeHierarchies,
			final List<? extends IHierarchy> contributionHierarchies,
			final long contributionEpoch,
			final List<? extends IHierarchy> removalHierarchies,
			final long removalEpoch,
			final Collection<ILocation> locations,
			final boolean computeRemovedCandidates,
			final IActivePivotContext pivotContext,
			final IExpandLocationsResult result) {
		// A null hierarchy list means that side of the change is not wanted, so its collectors are
		// left out of the partition map entirely.
		final boolean needContributionCollectors = contributionHierarchies != null;
		final boolean needRemovalCollectors = removalHierarchies != null;
		// Aggregate the collectorsMap from all transactions
		final Map<Integer, PartitionCollectors> collectorsMap =
				JustInTimeTransaction.getCollectorsMap(
						transactions, needContributionCollectors, needRemovalCollectors);
		// Overflow is tested before emptiness: one overflowed collector in any partition marks the
		// whole result overflowed and no task is forked. An empty map means no transaction has
		// collectors on a wanted side, so the result is left untouched.
		final boolean hasOverflowed =
				collectorsMap.values().stream().anyMatch(PartitionCollectors::hasOverflowed);
		if (hasOverflowed) {
			result.markOverflow();
			return;
		} else if (collectorsMap.isEmpty()) {
			return;
		}

		final IInternalHierarchicalMapping hierarchicalMapping =
				this.getBase().getHierarchicalMapping();

		// One compiled filter, built from the range hierarchies and both epochs, is shared by
		// every partition task.
		final JustInTimeAggregateCollectorExpansionContext expansionContext =
				doCreateExpansionContext(
						pivotContext,
						hierarchicalMapping,
						rangeHierarchies,
						removalEpoch,
						contributionEpoch);
		// The user context snapshot is taken once here and handed to each task along with the
		// pivot context.
		final IContextSnapshot contextSnapshot = pivotContext.getAllUser();

		final List<? extends ContextualCancellableCountedCompleter<Void>> tasks =
				collectorsMap.values().stream()
						.map(
								partitionCollectors ->
										new ExpandLocationsTask(
												completer,
												pivotContext,
												contextSnapshot,
												partitionCollectors,
												expansionContext,
												rangeHierarchies,
												locations,
												result,
												computeRemovedCandidates))
						.collect(Collectors.toList());
		// The pending count is raised by the number of tasks before any is forked, so the caller's
		// completer stays pending until they complete. The map is non-empty here, so at least one
		// task is forked.
		completer.addToPendingCount(tasks.size());
		ConcurrencyUtils.smartForkAll(tasks);
	}

	/**
	 * Transform a list of {@link JustInTimeTransaction transactions} into a map of {@link
	 * PartitionCollectors partition-specific collectors}.
	 *
	 * @param transactions a list of {@link JustInTimeTransaction transactions}
	 * @return a map of {@link PartitionCollectors partition-specific collectors}
	 */
	private static Map<Integer, PartitionCollectors> getCollectorsMap(
			List<? extends IGlobalAggregateProviderTransaction> transactions,
			boolean needContributionResults,
			boolean needRemovalResults) {
		// computeIfAbsent creates a PartitionCollectors the first time a partition id is seen.
		// Example: transaction A contributing to partitions 0 and 2 and transaction B removing
		// from partition 2 give {0: contributions [A0]; 2: contributions [A2], removals [B2]}.
		final Map<Integer, PartitionCollectors> collectorsMap = new HashMap<>();

		// Every transaction must be a JustInTimeTransaction or the cast throws ClassCastException;
		// a null collector on one side just adds nothing for that side.
		transactions.stream()
				.map(JustInTimeTransaction.class::cast)
				.forEach(
						tx -> {
							// Register all contributions
							if (needContributionResults && tx.contributionCollector != null) {
								tx
										.contributionCollector
										.getSinglePartitionCollectors()
										.forEach(
												(partitionId, singlePartitionCollector) ->
														collectorsMap
																.computeIfAbsent(
																		partitionId,
																		PartitionCollectors::new)
																.contributionCollectors
																.add(singlePartitionCollector));
							}

							// Register all removals
							if (needRemovalResults && tx.removalCollector != null) {
								tx
										.removalCollector
										.getSinglePartitionCollectors()
										.forEach(
												(partitionId, singlePartitionCollector) ->
														collectorsMap
																.computeIfAbsent(
																		partitionId,
																		PartitionCollectors::new)
																.removalCollectors
																.add(singlePartitionCollector));
							}
						});

		return collectorsMap;
	}

	/**
	 * Passes the highest partition id on to the provider base.
	 */
	void updateMaxPartitionId(final int maxPartitionId) {
		this.getBase().updateMaxPartitionId(maxPartitionId);
	}

	/**
	 * Gathers, for one partition id, the single-partition collectors of every transaction, split
	 * into contributions and removals; each ExpandLocationsTask works on exactly one instance.
	 */
	private static class PartitionCollectors {
		protected final List<JustInTimeSinglePartitionCollector> contributionCollectors =
				new ArrayList<>();
		protected final List<JustInTimeSinglePartitionCollector> removalCollectors = new ArrayList<>();
		protected final int partitionId;

		public PartitionCollectors(final int partitionId) {
			this.partitionId = partitionId;
		}

		/**
		 * True when any collector in either list has overflowed; with both lists empty it returns
		 * false.
		 */
		public boolean hasOverflowed() {
			return Stream.concat(
							this.contributionCollectors.stream(), this.removalCollectors.stream())
					.anyMatch(JustInTimeSinglePartitionCollector::hasOverflowed);
		}
	}

	/**
	 * Carries the compiled is-point-granted filter to JustInTimeExpandLocationProcedure; its final
	 * field is shared by all tasks of one expansion.
	 */
	static class JustInTimeAggregateCollectorExpansionContext
			implements IAggregateCollector.IAggregateCollectorExpansionContext {

		protected final IsPointGrantedCompiledFilter compiledFilter;

		public JustInTimeAggregateCollectorExpansionContext(
				final IsPointGrantedCompiledFilter compiledFilter) {
			this.compiledFilter = compiledFilter;
		}
	}

	/**
	 * Inner class, so it reaches the enclosing transaction's base for the hierarchical mapping and
	 * the timing flag.
	 */
	private class ExpandLocationsTask
			extends ContextualCancellableCountedCompleter<Void> {
		protected final JustInTimeAggregateCollectorExpansionContext expansionContext;
		protected final List<? extends IHierarchy> rangeHierarchies;
		protected final Collection<ILocation> locations;
		protected final IExpandLocationsResult result;
		protected final boolean computeRemovedCandidates;
		private final PartitionCollectors partitionCollectors;

		public ExpandLocationsTask(
				final CountedCompleter<?> completer,
				final IContext context,
				final IContextSnapshot contextSnapshot,
				final PartitionCollectors partitionCollectors,
				final JustInTimeAggregateCollectorExpansionContext expansionContext,
				final List<? extends IHierarchy> rangeHierarchies,
				final Collection<ILocation> locations,
				final IExpandLocationsResult result,
				final boolean computeRemovedCandidates) {
			super(completer, context, contextSnapshot);
			this.partitionCollectors = partitionCollectors;
			this.expansionContext = expansionContext;
			this.rangeHierarchies = rangeHierarchies;
			this.locations = locations;
			this.result = result;
			this.computeRemovedCandidates = computeRemovedCandidates;
		}

		/**
		 * Expansion writes to a buffer with the same maximum size as the shared result, so a
		 * partition that overflows on its own never reaches the shared result.
		 */
		@Override
		protected void computeSafely() throws Throwable {
			// create buffer result. if we have an overflow, the result will not be merged.
			final IExpandLocationsResult partialResult =
					new ExpandLocationResult(this.result.getExpandedLocationsMaxSize());

			// Skips the work when another partition has already overflowed the shared result.
			if (this.result.hasOverflowed()) {
				return;
			}

			this.expandLocations(partialResult);

			// Tasks of other partitions merge into the same result concurrently, so merges are
			// serialized on it. The overflow test is repeated before the removed candidates, so
			// they are not added if the shared result reports overflow after the expanded
			// locations were merged.
			synchronized (this.result) {
				if (!this.result.hasOverflowed()) {
					this.result.addExpandedLocations(partialResult.getExpandedLocations());
				}

				if (this.computeRemovedCandidates && !this.result.hasOverflowed()) {
					this.result.addRemovedLocationsCandidates(partialResult.getRemovedLocationsCandidates());
				}
			}
		}

		private void expandLocations(final IExpandLocationsResult result) {
			final List<IPointList> impactedContributionsPointsPerCollector =
					JustInTimeTransaction.getImpactedPointsPerCollector(
							this.partitionCollectors.contributionCollectors);
			final List<IPointList> impactedRemovalsPointsPerCollector =
					JustInTimeTransaction.getImpactedPointsPerCollector(this.partitionCollectors.removalCollectors);

			final int expandedLocationsMaxSize = result.getExpandedLocationsMaxSize();

			// With removed candidates wanted, removals and contributions are expanded separately.
			// Removals go first, with contributions passed as null, and are recorded as expanded
			// locations. Without removed candidates, one call takes both lists together and runs
			// only while the buffer has not overflowed.
			if (this.computeRemovedCandidates) {
				// removal impact can be accurately computed
				final Set<ILocation> impactedRemovalLocations =
						this.getImpactedLocations(
								null, impactedRemovalsPointsPerCollector, expandedLocationsMaxSize);
				result.addExpandedLocations(impactedRemovalLocations);

				// Removal locations become candidates, and contributions are expanded with
				// removals passed as null, only when the removal expansion left the buffer below
				// overflow.
				if (!result.hasOverflowed()) {
					// we add the candidates to the result
					result.addRemovedLocationsCandidates(impactedRemovalLocations);
					// add added locations
					final Set<ILocation> impactedContributionLocations =
							this.getImpactedLocations(
									impactedContributionsPointsPerCollector,
									null,
									expandedLocationsMaxSize);
					result.addExpandedLocations(impactedContributionLocations);
				}
			} else if (!result.hasOverflowed()) {
				// we want to keep the result small here
				final Set<ILocation> impactedLocations =
						this.getImpactedLocations(
								impactedContributionsPointsPerCollector,
								impactedRemovalsPointsPerCollector,
								expandedLocationsMaxSize);
				result.addExpandedLocations(impactedLocations);
			}
		}

		/**
		 * Delegates to JustInTimeExpandLocationProcedure with the base's mapping and timing flag.
		 * Either list may be null, both from the calls above and from
		 * getImpactedPointsPerCollector on an empty side.
		 */
		private Set<ILocation> getImpactedLocations(
				List<IPointList> impactedContributionsPointsPerCollector,
				List<IPointList> impactedRemovalsPointsPerCollector,
				int expandedLocationsMaxSize) {
			return JustInTimeExpandLocationProcedure.expandLocations(
					JustInTimeTransaction.this.base.getHierarchicalMapping(),
					this.expansionContext,
					this.rangeHierarchies,
					this.locations,
					impactedContributionsPointsPerCollector,
					impactedRemovalsPointsPerCollector,
					expandedLocationsMaxSize,
					JustInTimeTransaction.this.base.printTimings);
		}
	}
}
