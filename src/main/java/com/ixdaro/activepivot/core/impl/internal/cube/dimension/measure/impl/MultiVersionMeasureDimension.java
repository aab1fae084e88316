/*
 * Multi-version holder of the measure dimension, handing out new transactions and versions built
 * over its current base. Changes, discards, rewrites and metadata updates are pushed down to the
 * single measure hierarchy before the dimension's own base or latest version is updated.
 */
package com.ixdaro.activepivot.core.impl.internal.cube.dimension.measure.impl;

import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.measures.MeasureHierarchyVersion;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.measures.MultiVersionMeasureHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IDimensionInfo;
import com.ixdaro.activepivot.core.intf.internal.cube.dimension.IMultiVersionDimension;
import com.ixdaro.activepivot.core.intf.internal.structure.IPivotMultiVersionRewriteContext;
import com.ixdaro.activepivot.core.intf.internal.transaction.StructuralTransactionMetadataConfig;
import com.ixdaro.tech.core.internal.collections.impl.Range;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.ITransactionalMultiVersion;
import com.ixdaro.tech.mvcc.internal.impl.ATransactionalMultiVersion;
import com.ixdaro.tech.mvcc.internal.structure.impl.BaseRewriteContext;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Optional;

/**
 * Multi-Version of a measure dimension.
 */
public class MultiVersionMeasureDimension
		extends ATransactionalMultiVersion<
						MeasureDimensionBase, MeasureDimensionTransaction, MeasureDimensionVersion>
		implements ITransactionalMultiVersion, IMultiVersionDimension<MultiVersionMeasureHierarchy> {
	
	/**
	 * Starts from an existing base at a given initial epoch.
	 */
	public MultiVersionMeasureDimension(
			final MeasureDimensionBase dimensionBase,
			final IEpoch initialEpoch) {
		super(dimensionBase, initialEpoch);

	}
	/**
	 * Builds a new base from the hierarchy and metadata and lets the parent constructor choose the
	 * initial epoch.
	 */
	public MultiVersionMeasureDimension(final MultiVersionMeasureHierarchy mvh, IDimensionInfo dimensionInfo) {
		super(new MeasureDimensionBase(dimensionInfo, mvh));
	}
	@Override
	public IDimensionInfo getDimensionInfo() {
		return getBase().getDimensionInfo();
	}
	
	private MultiVersionMeasureHierarchy getMultiVersionMeasureHierarchy() {
		return getBase().getHierarchy();
	}

	@Override
	public List<MultiVersionMeasureHierarchy> getHierarchies() {
		return List.of(getMultiVersionMeasureHierarchy());
	}

	@Override
	public MultiVersionMeasureHierarchy getDefaultHierarchy() {
		return getMultiVersionMeasureHierarchy();
	}

	@Override
	protected MeasureDimensionTransaction createNewTransaction() {
		// The transaction is bound to the base current at creation time.
		return new MeasureDimensionTransaction(getBase());
	}

	@Override
	protected MeasureDimensionVersion createVersion(IEpoch epoch, @Nullable MeasureDimensionTransaction transaction) {
		// With a transaction, the version uses that transaction's base; with a null transaction it
		// uses the current base.
		final MeasureDimensionBase associatedBase = Optional.ofNullable(transaction)
				.map(MeasureDimensionTransaction::getBase)
				.orElse(getBase());
		// The hierarchy version is whatever is most recent at this moment, so the dimension
		// version reflects the hierarchy's latest state, including one just committed in
		// prepareCommit.
		final MeasureHierarchyVersion measureHierarchyVersion = associatedBase.getHierarchy().getMostRecentVersion();
		return new MeasureDimensionVersion(epoch, associatedBase, measureHierarchyVersion);
	}
	
	@Override
	public void discard(Range epochs) {
		// Only the hierarchy keeps epoch-specific data here, so discarding is delegated entirely.
		getMultiVersionMeasureHierarchy().discard(epochs);
	}
	
	@Override
	public void rewriteMultiVersion(IPivotMultiVersionRewriteContext context) {
		// The hierarchy is rewritten first; MeasureDimensionVersion.rewrite asks the same context
		// for the rewritten hierarchy version when the latest version is rewritten below.
		final BaseRewriteContext baseRewriteContext = context.getBaseRewriteContext();
		getMultiVersionMeasureHierarchy().rewriteMultiVersion(context);
		// The base and the latest version are replaced with the counterparts the context provides.
		this.base = baseRewriteContext.getNextBase(this.base);
		this.latest = context.getRewrittenVersion(this.latest);
	}
	
	@Override
	public void rewriteMetadata(BaseRewriteContext baseRewriteContext, StructuralTransactionMetadataConfig config) {
		// The base is captured before updateBase runs.
		final var previousBase = base;
		baseRewriteContext.updateBase(
				previousBase,
				currentBase -> {
					// Hierarchy metadata is rewritten in place before the new dimension base is
					// spawned, and the spawned base keeps that same hierarchy object.
					currentBase.getHierarchy().rewriteMetadata(baseRewriteContext, config);
					return currentBase.spawnWithNewMetadata(config.cubeInfo());
				});
	}
}
