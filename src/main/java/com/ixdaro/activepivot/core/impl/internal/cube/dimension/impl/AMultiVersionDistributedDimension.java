package com.ixdaro.activepivot.core.impl.internal.cube.dimension.impl;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.IDimensionInfo;
import com.ixdaro.activepivot.core.intf.internal.cube.dimension.IDimensionVersion;
import com.ixdaro.activepivot.core.intf.internal.cube.dimension.IMultiVersionDimension;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IHierarchyVersion;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IMultiVersionHierarchy;
import com.ixdaro.tech.chunks.internal.pool.impl.AtotiPools;
import com.ixdaro.tech.chunks.internal.pool.impl.AtotiThreadPool;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedRunnable;
import com.ixdaro.tech.concurrency.internal.impl.CompletionSync;
import com.ixdaro.tech.core.internal.collections.impl.Range;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.impl.AMultiVersion;
import com.ixdaro.tech.mvcc.internal.impl.Epoch;

import java.util.List;

/**
 * Abstract implementation of versioned dimension.
 */
public abstract class AMultiVersionDistributedDimension<
                M extends IMultiVersionHierarchy, V extends IHierarchyVersion>
        extends AMultiVersion<DistributedDimensionVersion<V>>
        implements IMultiVersionDimension<M> {

	/** The list of multi version hierarchies contained in this dimension. */
	protected List<M> hierarchies;
	/** The index of the default hierarchy. */
	protected int defaultHierarchyIndex;
	/** Dimension info. */
	protected IDimensionInfo dimensionInfo;

	/**
	 * Constructor for subclass creating an empty versioned dimension. Calls {@code
	 * this(inHierarchies, info, Epoch.INITIAL_EPOCH, defaultHierarchyIndex)}
	 *
	 * @param inHierarchies         contained in this dimension.
	 * @param info                  the dimension info
	 * @param defaultHierarchyIndex the index of the default hierarchy
	 */
	protected AMultiVersionDistributedDimension(
			final List<M> inHierarchies,
			final IDimensionInfo info,
			final int defaultHierarchyIndex) {
		this(inHierarchies, info, Epoch.INITIAL_EPOCH, defaultHierarchyIndex);
	}

	/**
	 * Constructor for subclass creating an empty versioned dimension.
	 *
	 * @param inHierarchies         contained in this dimension.
	 * @param info                  the dimension info
	 * @param epoch                 the epoch.
	 * @param defaultHierarchyIndex the index of the default hierarchy
	 */
	protected AMultiVersionDistributedDimension(
			final List<M> inHierarchies,
			final IDimensionInfo info,
			final IEpoch epoch,
			final int defaultHierarchyIndex) {
		super();
		// An empty list is rejected only when assertions are enabled; otherwise construction goes
		// ahead with no hierarchies.
		assert !inHierarchies.isEmpty();
		this.hierarchies = inHierarchies;
		this.dimensionInfo = info;
		this.defaultHierarchyIndex = defaultHierarchyIndex;

		// The initial version is built right away, so a freshly constructed dimension always has a
		// latest version holding each hierarchy's most recent version.
		setLatest(createVersion(epoch));
	}

	@SuppressWarnings("unchecked")
	protected DistributedDimensionVersion<V> createVersion(final IEpoch epoch) {
		// The cast to V is unchecked; a hierarchy whose most recent version is not a V only fails
		// later, where an element is used as V.
		final List<V> hierarchiesVersions =
				hierarchies.stream()
						.map(IMultiVersionHierarchy::getMostRecentVersion)
						.map(version -> (V) version)
						.toList();
		return new DistributedDimensionVersion<>(
				epoch, hierarchiesVersions, dimensionInfo, defaultHierarchyIndex);
	}

	@Override
	public void discard(final Range epochs) {
		for (int i = 0; i < hierarchies.size(); i++) {
			hierarchies.get(i).discard(epochs);
		}
	}

	@Override
	public IDimensionVersion<? extends IHierarchyVersion> commit(final IEpoch epoch) {
		// Do commit of sub hierarchies first, can be done in parallel
		commitHierarchies(epoch);

		// Now make the dimension version visible
		// Get fresh sub version of hierarchies for dimension version
		final DistributedDimensionVersion<V> newVersion = createVersion(epoch);
		// Publishing comes last, so the dimension version never becomes visible while some
		// hierarchy is still committing.
		setLatest(newVersion);
		return newVersion;
	}

	protected void commitHierarchies(final IEpoch epoch) {

		// Commit dimension hierarchies in parallel
		final var pool = AtotiPools.commonPool();
		final var sync = new CompletionSync();
		for (final var hierarchy : hierarchies) {
			// The pending count is raised before the task is submitted, so the sync cannot
			// complete while a hierarchy task is still queued.
			sync.addToPendingCount(1);
			final CancellableCountedRunnable<Void> task =
					CancellableCountedRunnable.running(sync, c -> hierarchy.commit(epoch));
			AtotiThreadPool.submitOrFork(pool, task);
		}
		// The sync itself is submitted after all tasks, and the wait below blocks until every
		// hierarchy commit has counted down.
		AtotiThreadPool.submitOrFork(pool, sync);
		sync.awaitCompletion();
	}

	@Override
	public void rollback() {
		// Roll back the hierarchies in series
		for (final M hier : hierarchies) {
			// Each hierarchy is rolled back in list order, one after the other.
			hier.rollback();
		}
	}

	// *****************************************************************************************
	// IDIMENSION
	// *****************************************************************************************

	@Override
	public IDimensionInfo getDimensionInfo() {
		return dimensionInfo;
	}

	@Override
	public List<M> getHierarchies() {
		return hierarchies;
	}

	@Override
	public M getDefaultHierarchy() {
		// Throws IndexOutOfBoundsException if the index given at construction is outside the
		// hierarchy list.
		return hierarchies.get(defaultHierarchyIndex);
	}

	// *****************************************************************************************
	// OTHER METHODS
	// *****************************************************************************************

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [name=" + getDimensionInfo().getName() + "]";
	}
}
