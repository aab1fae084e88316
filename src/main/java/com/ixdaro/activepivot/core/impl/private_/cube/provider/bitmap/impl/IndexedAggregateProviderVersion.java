package com.ixdaro.activepivot.core.impl.private_.cube.provider.bitmap.impl;

import com.ixdaro.activepivot.core.impl.private_.cube.provider.impl.AAggregateProviderVersion;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl.StandardScopeLocation;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.internal.bitmap.IBitmapIndex;
import com.ixdaro.activepivot.core.intf.internal.cellset.IInternalAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.context.IActivePivotContext;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IHierarchyVersion;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IIndexedAggregateProviderExecutionContext;
import com.ixdaro.activepivot.core.intf.internal.multiversion.squash.ISquashableAggregateProviderVersion;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IRootSubTask;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopedAggregatesRetrievalDescription;
import com.ixdaro.activepivot.core.intf.internal.structure.IInternalAggregateProviderVersion;
import com.ixdaro.tech.aggregation.internal.tracker.IRetrievalResultTracker;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.api.exceptions.DiscardedEpochException;
import com.ixdaro.tech.mvcc.internal.array.squash.ISquashableIntegerArrayVersion;
import com.ixdaro.tech.mvcc.internal.impl.ATransactionalVersion;
import com.ixdaro.tech.mvcc.internal.structure.IVersionTreeRewriting;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Implementation of {@link IInternalAggregateProviderVersion}
 * on the basis of a {@link ISquashableIntegerArrayVersion}.
 * <li/>Uses a {@link ISquashableIntegerArrayVersion}
 * to translate positions in an {@link IBitmapIndex} to aggregate positions in an
 * aggregate store.
 *
 * @param <IndexT> bitmap index's type
 */
public class IndexedAggregateProviderVersion<IndexT extends IBitmapIndex>
		extends
		AAggregateProviderVersion<
				IndexedAggregateProviderVersion<IndexT>,
				AIndexedAggregateProviderBase<IndexT>,
				AIndexedAggregateProviderTransaction<IndexT>> implements IInternalAggregateProviderVersion {

	/**
	 * Gives an aggregate position for each point position in an
	 * {@link IBitmapIndex}.
	 */
	protected final ISquashableIntegerArrayVersion pointToAggregateMapping;
	/**
	 * Maximum number of elements in the aggregate store at the time of this
	 * epoch.
	 */
	protected final int size;

	/**
	 * Raised once this version has been marked as discarded; retrievals on this
	 * version then fail with a {@link DiscardedEpochException}.
	 */
	protected volatile boolean isDiscarded = false;

	/**
	 * Create a new version based on the given base with the given epoch.
	 */
	protected IndexedAggregateProviderVersion(IEpoch epoch, AIndexedAggregateProviderBase<IndexT> base) {
		// The size is read from the base at construction, so later growth of the aggregate store
		// does not change the cardinality this version reports.
		super(epoch, base);
		this.size = base.aggregateStoreSize;
		this.pointToAggregateMapping = base.pointToAggregateMapping.getMostRecentVersion();
		// A mapping version newer than this provider epoch would expose aggregate positions that
		// this epoch must not see, so construction is refused instead.
		if (this.pointToAggregateMapping.getEpochId() > epoch.getId()) {
			throw new IllegalStateException("Provider version=" + epoch + ", mapping version=" + this.pointToAggregateMapping.getEpochId());
		}
	}

	/**
	 * Create a version by specifying all its properties explicitly.
	 */
	protected IndexedAggregateProviderVersion(
			IEpoch epoch,
			AIndexedAggregateProviderBase<IndexT> base,
			List<? extends IHierarchyVersion> hierarchies,
			ISquashableIntegerArrayVersion pointToAggregateMapping,
			int size) {
		super(epoch, base, hierarchies);
		this.pointToAggregateMapping = pointToAggregateMapping;
		this.size = size;
	}

	/**
	 * Create a version whose properties are a subset of the other version properties.
	 * The epoch is reused and the transition is reset.
	 */
	protected IndexedAggregateProviderVersion(IndexedAggregateProviderVersion<IndexT> oldV, AIndexedAggregateProviderBase<IndexT> newBase, ISquashableIntegerArrayVersion newPointToAggregateMapping) {
		// Epoch, hierarchies and size come from the old version, while base and mapping are
		// replaced; the transition is not copied and starts out null.
		this(oldV.epoch, newBase, oldV.hierarchies, newPointToAggregateMapping, oldV.size);
	}

	/**
	 * Creates a copy of this version graph, where all the versions are updated with
	 *  another base, and point to aggregates mapping versions.
	 *
	 * @param newBase                    base
	 * @param newPointToAggregateMapping New point to aggregate mapping to use.
	 * @return The copied version graph.
	 */
	public IndexedAggregateProviderVersion<IndexT> createVersionsByChangingBase(
			AIndexedAggregateProviderBase<IndexT> newBase,
			ISquashableIntegerArrayVersion newPointToAggregateMapping) {
		// The old chain and the mapping chain are walked in step, so the mapping chain must be at
		// least as long as the version chain, or the assert below fails.
		IndexedAggregateProviderVersion<IndexT> newOldestVersion = null;
		ISquashableIntegerArrayVersion newNextPointMapping = newPointToAggregateMapping;

		IndexedAggregateProviderVersion<IndexT> version = this;
		IndexedAggregateProviderVersion<IndexT> newVersion;
		IndexedAggregateProviderVersion<IndexT> prevNewVersion = null;

		while (version != null) {
			newVersion = new IndexedAggregateProviderVersion<>(version, newBase, newNextPointMapping);

			if (prevNewVersion != null) {
				// Each new version is linked to the previous new one, so the copied chain keeps
				// the same order as the original, oldest first.
				prevNewVersion.setTransition(new ATransactionalVersion.Transition<>(newVersion));
			} else {
				newOldestVersion = newVersion;
			}

			prevNewVersion = newVersion;
			// The walk stops at the first version without a transition, which is the newest
			// version of the chain.
			version = version.getTransition() == null ? null : version.getTransition().getVersion();
			assert newNextPointMapping != null;
			newNextPointMapping =
					newNextPointMapping.getTransition() == null ? null : newNextPointMapping.getTransition().getVersion();
		}
		return newOldestVersion;
	}


	@Override
	public long getCardinality() {
		return this.size;
	}

	@Override
	public IIndexedAggregateProviderExecutionContext createExecutionContext(
			IRootSubTask root,
			ICubeFilter filter,
			IActivePivotContext pivotContext) {
		// The execution context is built on this version's epoch and hierarchies, so a query sees
		// the structure as it was at this epoch.
		return this.base.createExecutionContext(root, getEpochId(), hierarchies, filter, pivotContext);
	}

	public final IInternalAggregatesRetrievalResult retrieveAggregatesWithoutAnalysisLevels(
			IScopedAggregatesRetrievalDescription retrieval,
			StandardScopeLocation standardLocation,
			IIndexedAggregateProviderExecutionContext executionContext,
			Supplier<IRetrievalResultTracker> trackerSupplier) {

		// The fence is held for the whole retrieval, and the finally block releases it even when
		// the retrieval or the discard check throws.
		final Object fence = ActiveCollector.acquireFastFence();

		try {
			final IInternalAggregatesRetrievalResult result = this.base.retrieveAggregates(
					retrieval,
					standardLocation,
					executionContext,
					this.pointToAggregateMapping,
					trackerSupplier);

			// We have to recheck the discard status AFTER the results have been retrieved
			if (this.isDiscarded) {
				// A discard can be raised while the retrieval runs, so the check comes after it; a
				// result read from a discarded epoch is dropped instead of returned.
				throw new DiscardedEpochException(this.getEpoch());
			}
			return result;
		} finally {
			ActiveCollector.releaseFastFence(fence);
		}
	}

	@Override
	public void markAsDiscarded() {
		this.isDiscarded = true;
	}

	@Override
	public void squash(@Nullable ISquashableAggregateProviderVersion versionBefore, @Nullable Set<ISquashableAggregateProviderVersion> forcefullyDiscardedVersions) {
		// versionBefore may be null; the cast is still fine then, and the mapping is squashed with
		// no predecessor.
		final IndexedAggregateProviderVersion<IndexT> indexedVersionBefore = (IndexedAggregateProviderVersion<IndexT>) versionBefore;

		final ISquashableIntegerArrayVersion pointAggMappingBefore =
				versionBefore == null ? null : indexedVersionBefore.pointToAggregateMapping;
		this.pointToAggregateMapping.squash(pointAggMappingBefore, null);

		this.base.freeAddedRemovedWithinTransactionRows();
		// The transition is set to this version itself, which marks it as the end of the squashed
		// chain.
		this.updateAfterSquash(indexedVersionBefore, new ATransactionalVersion.Transition<>(this));
	}

	@Override
	public void squashAllAfter() {
		this.base.freeAddedRemovedWithinTransactionRows();
		this.pointToAggregateMapping.squashAllAfter();
		// Clearing the transition makes this version the last one, after the mapping chain has
		// been squashed to match.
		setTransition(null);
	}

	/**
	 * Get the size of this version
	 *
	 * @return size
	 */
	public int getSize() {
		return this.size;
	}

	@Override
	public IndexedAggregateProviderVersion<IndexT> getNext() {
		final ATransactionalVersion.Transition<IndexedAggregateProviderVersion<IndexT>> transition = this.getTransition();
		// Returns null for the newest version, which has no transition.
		return null == transition ? null : transition.getVersion();
	}

	@Override
	public AMemoryStatistic getMemoryStatistic(IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
		// The memory statistic is computed by the base; the given collector is not used.
		return this.base.getMemoryStatistic(this);
	}

	@Override
	public void registerUnderlyingBases(final Consumer<Object> baseConsumer) {
		baseConsumer.accept(this.base);

		// Both the provider base and the bases under the mapping are reported, so every structure
		// reachable from this version is accounted for.
		this.pointToAggregateMapping.registerUnderlyingBases(baseConsumer);
	}

	@Override
	public IInternalAggregateProviderVersion rewrite(
			IEpoch newEpoch,
			IVersionTreeRewriting.IVersionRewriteContext rewriteContext) {
		final AIndexedAggregateProviderBase<IndexT> newBase = rewriteContext.getRewrittenBase(this.base);
		// Hierarchies are taken from the latest state of the base, not from this version, while
		// the size is kept from this version.
		final List<? extends IHierarchyVersion> newHierarchies = this.base.getLatestHierarchies();
		final ISquashableIntegerArrayVersion newPointToAggregatesMapping = rewriteContext.getRewrittenVersion(this.pointToAggregateMapping);

		return new IndexedAggregateProviderVersion<IndexT>(
				newEpoch,
				newBase,
				newHierarchies,
				newPointToAggregatesMapping,
				this.size);
	}
}
