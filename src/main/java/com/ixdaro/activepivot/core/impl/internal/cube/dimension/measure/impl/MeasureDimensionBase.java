/*
 * Immutable pair of dimension metadata and one multi-version measure hierarchy, shared by the
 * measure dimension's versions, transactions and multi-version. Lombok generates the two-argument
 * constructor and getters. When cube metadata changes, a new base is spawned rather than this one
 * being mutated.
 */
package com.ixdaro.activepivot.core.impl.internal.cube.dimension.measure.impl;

import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.measures.MultiVersionMeasureHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.DimensionIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IDimensionInfo;
import com.ixdaro.activepivot.core.intf.internal.cube.CubeInfo;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Multi-version bases for measure dimension.
 *
 */
@RequiredArgsConstructor
@Getter
public final class MeasureDimensionBase {
	
	/**
	 * Metadata of this dimension, replaced only by spawning a new base.
	 */
	private final IDimensionInfo dimensionInfo;
	/**
	 * The single measure hierarchy; it carries its own versions and transaction state.
	 */
	private final MultiVersionMeasureHierarchy hierarchy;

	/**
	 * Spawns a new base, with the given metadata.
	 *
	 * @param newMetadata The metadata to use
	 */
	MeasureDimensionBase spawnWithNewMetadata(CubeInfo newMetadata) {
		// The current identifier is the key for finding this dimension inside the new cube
		// metadata.
		final DimensionIdentifier identifier = this.getDimensionInfo().getIdentifier();
		// Only the metadata is swapped; the new base keeps the very same hierarchy object, so its
		// versions and pending transaction stay attached.
		return new MeasureDimensionBase(newMetadata.getDimension(identifier), this.hierarchy);
	}

	@Override
	public String toString() {
		return "Measure Dimension";
	}
}
