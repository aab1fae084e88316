/*
 * One immutable snapshot of the measure dimension at an epoch, pairing a base with the single
 * measure hierarchy version it exposes. Name, ordinal and properties are read from the base's
 * dimension metadata. It reports its bases to the version tree and, when the tree is rewritten,
 * builds a copy whose base and hierarchy version both come from the rewrite context.
 */
package com.ixdaro.activepivot.core.impl.internal.cube.dimension.measure.impl;

import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.measures.MeasureHierarchyVersion;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IDimensionInfo;
import com.ixdaro.activepivot.core.intf.internal.cube.dimension.IDimensionVersion;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.impl.ABasedVersion;
import com.ixdaro.tech.mvcc.internal.structure.IVersionTreeRewriting;

import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

/**
 * The version of a measure dimension.
 *
 */
@SuppressWarnings({"TypeParameterHidesVisibleType", "UnstableApiUsage"})
public class MeasureDimensionVersion
		extends ABasedVersion<MeasureDimensionVersion, MeasureDimensionBase, MeasureDimensionTransaction>
		implements IDimensionVersion<MeasureHierarchyVersion> {
	// The only hierarchy version of this dimension version; it is returned by every hierarchy
	// accessor.
	private final MeasureHierarchyVersion measureHierarchyVersion;

	public MeasureDimensionVersion(
			final IEpoch epoch,
			final MeasureDimensionBase base,
			final MeasureHierarchyVersion measureHierarchyVersion) {
		super(epoch, base);
		this.measureHierarchyVersion = measureHierarchyVersion;
	}

	@Override
	public void registerUnderlyingBases(final Consumer<Object> baseConsumer) {
		// The dimension's own base is reported first, then those of its hierarchy version, so a
		// consumer sees both levels of the tree.
		baseConsumer.accept(base);
		measureHierarchyVersion.registerUnderlyingBases(baseConsumer);
	}

	@Override
	public MeasureDimensionVersion rewrite(final IEpoch newEpoch,
			final IVersionTreeRewriting.IVersionRewriteContext rewriteContext) {
		// Both the base and the hierarchy version are looked up in the rewrite context, so the new
		// version points only at rewritten objects, never at the old ones.
		final MeasureDimensionBase newBase = rewriteContext.getRewrittenBase(base);
		final MeasureHierarchyVersion newHierarchyVersion =
				rewriteContext.getRewrittenVersion(measureHierarchyVersion);
		return new MeasureDimensionVersion(newEpoch, newBase, newHierarchyVersion);
	}

	@Override
	public int getOrdinal() {
		// The ordinal comes from the dimension metadata, so it changes only when a spawned base
		// brings new metadata.
		return getDimensionInfo().getOrdinal();
	}

	@Override
	public IDimensionInfo getDimensionInfo() {
		return getBase().getDimensionInfo();
	}

	@Override
	public List<? extends MeasureHierarchyVersion> getHierarchies() {
		// Always a one-element list holding the default hierarchy.
		return List.of(getDefaultHierarchy());
	}

	@Override
	public MeasureHierarchyVersion getDefaultHierarchy() {
		return measureHierarchyVersion;
	}

	@Override
	public MeasureHierarchyVersion getHierarchy(final HierarchyIdentifier hierarchyIdentifier) {
		// Only an exact match on the hierarchy identifier succeeds; any other identifier throws
		// IllegalArgumentException whose message names both the requested and the actual
		// hierarchy.
		final HierarchyIdentifier measureIdentifier = measureHierarchyVersion.getHierarchyInfo().getIdentifier();
		if (measureIdentifier.equals(hierarchyIdentifier)) {
			return measureHierarchyVersion;
		} else {
			throw new IllegalArgumentException(("No measure dimension does not contain any hierarchy named %s, and "
					+ "its only hierarchy is named %s").formatted(hierarchyIdentifier.getHierarchyName(),
							measureIdentifier.getHierarchyName()));
		}
	}

	@Override
	public String getName() {
		return getDimensionInfo().getName();
	}

	@Override
	public Properties getProperties() {
		return getDimensionInfo().getProperties();
	}
}
