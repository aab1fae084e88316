package com.ixdaro.activepivot.core.impl.private_.cube.provider.partition.impl;

import com.ixdaro.activepivot.core.impl.internal.cube.provider.bitmap.impl.IndexedPartitionedAggregateProviderBase;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.bitmap.impl.AMultiVersionIndexedAggregateProvider;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.bitmap.impl.FilterCache;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.bitmap.impl.ICachingBitmapSupplier;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl.StandardScopeLocation;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ProviderCoordinate;
import com.ixdaro.activepivot.core.intf.api.location.IHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.internal.bitmap.IBitmapIndex;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IAggregateCollector;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IAggregateProviderTransaction;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IGlobalAggregateCollector;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IMultiVersionAggregateProvider;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.function.MemoizingFunction;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.records.api.IRecordReader;

import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public abstract class AIndexedPartitionedAggregateProviderTransaction
		extends
		APartitionedAggregateProviderTransaction<IndexedPartitionedAggregateCollector> {

	/**
	 * The IDs of the partition dropped by this Transaction.
	 *
	 * @see #dropPartitionIfNotYet(int)
	 */
	protected final TIntSet droppedPartitions = new TIntHashSet();

	/**
	 * Constructor.
	 *
	 * @param base               The {@link IndexedPartitionedAggregateProviderBase}.
	 * @param initialEpoch       The initial {@link IEpoch epoch}.
	 * @param contributionFilter The filter applied to the contributed records.
	 */
	protected AIndexedPartitionedAggregateProviderTransaction(
			final IndexedPartitionedAggregateProviderBase base,
			final IEpoch initialEpoch,
			final Predicate<IRecordReader> contributionFilter
	) {
		super(base, initialEpoch, contributionFilter);
	}

	@Override
	public IndexedPartitionedAggregateProviderBase getBase() {
		return (IndexedPartitionedAggregateProviderBase) super.getBase();
	}

	@Override
	protected IndexedPartitionedAggregateCollector createContributionCollector() {
		return new IndexedPartitionedAggregateCollector(this, false);
	}

	@Override
	protected IndexedPartitionedAggregateCollector createRemovalCollector() {
		return new IndexedPartitionedAggregateCollector(this, true);
	}

	@Override
	public Map<ProviderCoordinate, IGlobalAggregateCollector> getAllAddCollectors() {
		return Map.of(this.base.getProviderCoordinate(), getAddsCollector());
	}

	@Override
	public Map<ProviderCoordinate, IGlobalAggregateCollector> getAllRemovalCollectors() {
		return Map.of(this.base.getProviderCoordinate(), getRemovalsCollector());
	}

	/**
	 * <ul>
	 * <li>if there is no partition for <code>targetPartitionId</code>, return
	 * <code>false</code> (nothing done)
	 * <li>if there is a partition for <code>targetPartitionId</code>, but it was already dropped
	 * within this transaction, return <code>false</code> (nothing done)
	 * <li>otherwise (a partition is found and it was not dropped within this transaction yet), drop
	 * the partition: hand the collectors of the partition transaction over for removal, add the
	 * droppedPartition to the list of partition dropped during this transaction, return
	 * <code>true</code>
	 * </ul>
	 *
	 * @param targetPartitionId The partition to drop. If a partition with the specified ID exists
	 *                          and is not already being dropped by this transaction, will be
	 *                          dropped by this transaction.
	 * @return If a partition with the specified ID exists and is not already being dropped by this
	 *         transaction, then this method will drop it and return true. It will return false in
	 *         any other case.
	 */
	public synchronized boolean dropPartitionIfNotYet(final int targetPartitionId) {
		// A partition can be dropped at most once per transaction; a repeated request is a no-op
		// so its collectors are never handed over twice.
		if (this.droppedPartitions.contains(targetPartitionId)) {
			return false;
		}
		// The base removes the partition itself here, so the drop happens even before this
		// transaction commits; a null result means no partition exists for that ID.
		final IMultiVersionAggregateProvider partition = this.base.dropPartition(targetPartitionId);
		if (partition != null) {
			// Recorded before the handover so that rollback refuses to undo this transaction once
			// any partition has been detached from the base.
			this.droppedPartitions.add(targetPartitionId);
			final IAggregateProviderTransaction trans = partition.getOrCreateTransaction();
			// Both the removal and the contribution collectors of the partition's own transaction
			// are merged into this transaction's collectors, so its pending changes are accounted
			// for under the dropped partition ID.
			this.removalCollector
			.dropCollector(trans.getRemovalCollector(),
					targetPartitionId);
			this.contributionCollector.dropCollector(
					trans.getContributionCollector(),
					targetPartitionId);
			((AMultiVersionIndexedAggregateProvider) partition).drop();
			return true;
		}
		return false;
	}

	@Override
	public void rollback() {
		// A drop detaches the partition from the base immediately and cannot be restored, so a
		// transaction that dropped anything cannot be rolled back.
		if (!this.droppedPartitions.isEmpty()) {
			throw new IxdaRoRuntimeException("Unable to roll back " + "the drop operation");
		}
		super.rollback();
	}

	/**
	 * Converts a list of {@link ILocation} into a collection of {@link StandardScopeLocation}.
	 *
	 * @param locations The parent locations
	 * @return The corresponding collection of {@link StandardScopeLocation}
	 */
	@Override
	protected List<? extends StandardScopeLocation> toScopeLocations(
			final Collection<? extends ILocation> locations) {
		final IHierarchicalMapping mapping = getBase().getHierarchicalMapping();
		final List<StandardScopeLocation> scopeLocations = new ArrayList<>(locations.size());
		for (final ILocation loc : locations) {
			final StandardScopeLocation fullLoc = StandardScopeLocation.asStandardScope(loc, mapping);
			// Locations that cannot be expressed as a standard scope for this mapping are skipped,
			// so the result may be shorter than the input.
			if (fullLoc != null) {
				scopeLocations.add(fullLoc);
			}
		}
		return scopeLocations;
	}

	/**
	 * Carries the compiled filter through collector expansion so each collector can test points
	 * against the same memoized bitmaps.
	 */
	public static class BitmapAggregateCollectorExpansionContext<IndexT extends IBitmapIndex>
			implements
			IAggregateCollector.IAggregateCollectorExpansionContext {

		protected final AIndexedCompiledFilter<IndexT> compiledFilter;

		public BitmapAggregateCollectorExpansionContext(final AIndexedCompiledFilter<IndexT> compiledFilter) {
			super();
			this.compiledFilter = compiledFilter;
		}

		public AIndexedCompiledFilter<IndexT> getCompiledFilter() { return this.compiledFilter; }

	}

	/**
	 * Memoizes one bitmap per filter cache and also tests individual points; the always-true and
	 * always-false flags are computed once at construction and short-circuit both uses.
	 */
	public abstract static class AIndexedCompiledFilter<IndexT extends IBitmapIndex>
			extends
			MemoizingFunction<FilterCache<IndexT>, IBitmap>
			implements
			Predicate<int[]> {

		protected final boolean alwaysTrue;
		protected final boolean alwaysFalse;

		protected final Predicate<int[]> isPointGranted;

		/**
		 * Constructor.
		 *
		 * @param compileToBitmap The {@link ICachingBitmapSupplier supplier} to compile and build
		 *                        the associated filter.
		 * @param isPointGranted  Tells whether a given point passes the filter.
		 */
		protected AIndexedCompiledFilter(
				final ICachingBitmapSupplier<IndexT> compileToBitmap,
				final Predicate<int[]> isPointGranted
		) {
			super(compileToBitmap);
			// Both checks run on the supplier before any bitmap is built, so the flags are fixed
			// for the whole life of the filter.
			this.alwaysTrue = checkAlwaysTrue(compileToBitmap);
			this.alwaysFalse = checkAlwaysFalse(compileToBitmap);

			this.isPointGranted = isPointGranted;
		}

		protected abstract boolean checkAlwaysFalse(ICachingBitmapSupplier<IndexT> bitmapSupplier);

		protected abstract boolean checkAlwaysTrue(ICachingBitmapSupplier<IndexT> bitmapSupplier);

		public boolean isMemoized(final FilterCache<IndexT> index) {
			// A constant filter never needs a cached bitmap, so it reports itself as memoized for
			// every cache.
			if (this.alwaysTrue || this.alwaysFalse) {
				// If never or always bypass the filter cache
				return true;
			} else {
				return this.cache.containsKey(index);
			}
		}

		@Override
		public boolean test(final int[] t) {
			// The constant flags take precedence over isPointGranted, which is only consulted for
			// non-constant filters.
			if (this.alwaysTrue) {
				return true;
			} else if (this.alwaysFalse) {
				return false;
			}
			return this.isPointGranted.test(t);
		}

	}

}
