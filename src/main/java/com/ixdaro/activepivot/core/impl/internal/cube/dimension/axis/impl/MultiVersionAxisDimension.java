/*
 * Manages the versions of one axis dimension whose fixed parts (cube ID, dimension info, hierarchy
 * list, default index) live in an AxisDimensionBase. Each new version pairs a base with the most
 * recent version of each of that base's hierarchies. Discarding epochs and rewriting are pushed
 * down to the hierarchies. For a multi-version rewrite, the hierarchies are rewritten first, then
 * this dimension's base is swapped, then the rewritten latest version is installed.
 */
package com.ixdaro.activepivot.core.impl.internal.cube.dimension.axis.impl;

import com.ixdaro.activepivot.core.impl.internal.structure.PivotMultiVersionRewriteContext;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisHierarchyVersion;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IDimensionInfo;
import com.ixdaro.activepivot.core.intf.internal.cube.dimension.IMultiVersionDimension;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.axis.IMultiVersionAxisHierarchy;
import com.ixdaro.activepivot.core.intf.internal.structure.IPivotMultiVersionRewriteContext;
import com.ixdaro.activepivot.core.intf.internal.transaction.StructuralTransactionEpochConfig;
import com.ixdaro.activepivot.core.intf.internal.transaction.StructuralTransactionMetadataConfig;
import com.ixdaro.tech.chunks.internal.pool.impl.AtotiPools;
import com.ixdaro.tech.chunks.internal.pool.impl.AtotiThreadPool;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedRunnable;
import com.ixdaro.tech.concurrency.internal.impl.CompletionSync;
import com.ixdaro.tech.core.internal.collections.impl.Range;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.ITransactionalMultiVersion;
import com.ixdaro.tech.mvcc.internal.impl.ATransactionalMultiVersion;
import com.ixdaro.tech.mvcc.internal.structure.impl.BaseRewriteContext;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.ForkJoinPool;

/**
 * Implementation of {@link IMultiVersionDimension} for {@link IMultiVersionAxisHierarchy axis hierarchies}.
 */
public class MultiVersionAxisDimension extends ATransactionalMultiVersion<
		AxisDimensionBase,
		AxisDimensionTransaction,
		AxisDimensionVersion<IAxisHierarchyVersion>>
		implements
		ITransactionalMultiVersion,
		IMultiVersionDimension<IMultiVersionAxisHierarchy> {

	/**
	 * Constructor.
	 *
	 * @param base  The entity containing this dimension's immutable elements.
	 * @param epoch The epoch on which this dimension is created.
	 */
	public MultiVersionAxisDimension(
			AxisDimensionBase base,
			IEpoch epoch) {
		super(base, epoch);
	}

	@Override
	protected AxisDimensionTransaction createNewTransaction() {
		return new AxisDimensionTransaction(getBase());
	}

	@Override
	protected AxisDimensionVersion<IAxisHierarchyVersion> createVersion(
			IEpoch epoch,
			@Nullable AxisDimensionTransaction transaction) {
		// With a transaction, the version is bound to the base the transaction was created with;
		// with null, it falls back to the dimension's current base.
		final AxisDimensionBase associatedBase = Optional.ofNullable(transaction)
				.map(AxisDimensionTransaction::getBase)
				.orElse(getBase());

		// Hierarchy versions keep the base's hierarchy order, so the default index in the base
		// also picks the right entry in the version's list.
		final List<IAxisHierarchyVersion> axisHierarchyVersions = associatedBase.getHierarchies().stream()
				.map(IMultiVersionAxisHierarchy::getMostRecentVersion)
				.toList();

		return new AxisDimensionVersion<>(epoch, associatedBase, axisHierarchyVersions);
	}

	@Override
	public IDimensionInfo getDimensionInfo() {
		return getBase().getDimensionInfo();
	}

	@Override
	public List<IMultiVersionAxisHierarchy> getHierarchies() {
		return getBase().getHierarchies();
	}

	@Override
	public IMultiVersionAxisHierarchy getDefaultHierarchy() {
		// The index follows the base's ordinal-sorted list. With ordinals [0, 2] and default index
		// 1, adding ordinal 1 sorts it to index 1, which is not above 1, so the default becomes 2
		// and still points at the ordinal-2 hierarchy.
		return getBase().getHierarchies().get(getBase().getDefaultHierarchyIndex());
	}

	@Override
	public void discard(Range epochs) {
		// Only the hierarchies are asked to discard; no dimension-level state is dropped here.
		getBase().getHierarchies().forEach(hierarchy -> hierarchy.discard(epochs));
	}

	@Override
	public void rewriteMetadata(BaseRewriteContext baseRewriteContext, StructuralTransactionMetadataConfig config) {
		final AxisDimensionBase previousBase = this.base;
		// The update is keyed by the base held before the rewrite, and the function gets the
		// context's current base for it.
		baseRewriteContext.updateBase(
				previousBase,
				currentBase -> {
					for (final IMultiVersionAxisHierarchy hierarchy : currentBase.getHierarchies()) {
						// Hierarchies not in the new cube info skip the metadata rewrite but stay
						// in the list, because spawnWithNewMetadata copies the hierarchy list as
						// is.
						if (config.cubeInfo().containsHierarchy(hierarchy.getHierarchyInfo().getIdentifier())) {
							hierarchy.rewriteMetadata(baseRewriteContext, config);
						}
					}
					// The new base keeps the hierarchy list and default index and takes its cube
					// ID and dimension info from the new cube info, looked up by the dimension
					// identifier.
					return currentBase.spawnWithNewMetadata(config.cubeInfo());
				});
	}

	/**
	 * Rewrites the epochs of all the hierarchies of this dimension in parallel.
	 *
	 * @param baseRewriteContext the context holding the rewritten bases
	 * @param config             the configuration of the epoch rewriting
	 */
	public void rewriteEpochs(BaseRewriteContext baseRewriteContext, StructuralTransactionEpochConfig config) {
		final ForkJoinPool commitPool = AtotiPools.commonPool();
		final CompletionSync sync = new CompletionSync();

		for (final IMultiVersionAxisHierarchy hierarchy : getHierarchies()) {
			// The pending count goes up before each task is submitted, so sync.invoke waits for
			// every hierarchy's task, as in AxisDimensionTransaction.prepareCommit.
			sync.addToPendingCount(1);
			final CancellableCountedRunnable<Void> task = CancellableCountedRunnable.running(
					sync,
					c -> hierarchy.rewriteEpochs(baseRewriteContext, config));
			AtotiThreadPool.submitOrFork(commitPool, task);
		}

		sync.invoke();
	}

	@Override
	public void rewriteMultiVersion(IPivotMultiVersionRewriteContext context) {
		final PivotMultiVersionRewriteContext pivotContext = PivotMultiVersionRewriteContext.cast(context);

		// Rewrite the hierarchies
		getHierarchies().forEach(hierarchy -> hierarchy.rewriteMultiVersion(context));

		// Bases
		final BaseRewriteContext baseRewriteContext = context.getBaseRewriteContext();
		// The base is replaced only after every hierarchy has been rewritten with the same
		// context.
		this.base = baseRewriteContext.getNextBase(this.base);

		// Versions
		final AxisDimensionVersion<IAxisHierarchyVersion> rewrittenVersion = pivotContext.getRewrittenVersion(
				getMostRecentVersion());

		setLatest(rewrittenVersion);
	}

}
