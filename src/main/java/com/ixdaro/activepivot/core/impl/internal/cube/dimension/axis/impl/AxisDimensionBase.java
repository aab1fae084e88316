package com.ixdaro.activepivot.core.impl.internal.cube.dimension.axis.impl;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.DimensionIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IDimensionInfo;
import com.ixdaro.activepivot.core.intf.internal.cube.CubeInfo;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.axis.IMultiVersionAxisHierarchy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import lombok.Generated;

/**
 * Holds all immutable elements of a {@link MultiVersionAxisDimension}.
 */
public final class AxisDimensionBase {
	private final String cubeId;
	private final IDimensionInfo dimensionInfo;
	private final List<IMultiVersionAxisHierarchy> hierarchies;
	private final int defaultHierarchyIndex;

	/**
	 * Constructor.
	 *
	 * @param cubeId                The ID of the cube to which this dimension belongs.
	 * @param dimensionInfo         The dimension's definition.
	 * @param hierarchies           The hierarchies of the dimension.
	 * @param defaultHierarchyIndex The index of the default hierarchy of the dimension.
	 */
	public AxisDimensionBase(
			String cubeId,
			IDimensionInfo dimensionInfo,
			List<IMultiVersionAxisHierarchy> hierarchies,
			int defaultHierarchyIndex) {
		this.cubeId = cubeId;
		this.dimensionInfo = dimensionInfo;
		this.hierarchies = hierarchies;
		this.defaultHierarchyIndex = defaultHierarchyIndex;
	}

	/**
	 * Create a {@link AxisDimensionBase} with the same hierarchies and the same default
	 * hierarchy index as the current base but bound to the given cube metadata.
	 *
	 * @param newMetadata the cube metadata to which the new base must be bound
	 * @return the new base.
	 */
	AxisDimensionBase spawnWithNewMetadata(CubeInfo newMetadata) {
		final DimensionIdentifier identifier = getDimensionInfo().getIdentifier();
		return new AxisDimensionBase(
				newMetadata.getCubeId(),
				newMetadata.getDimension(identifier),
				hierarchies,
				defaultHierarchyIndex);
	}

	/**
	 * Create a {@link AxisDimensionBase} with the same cube ID, the same dimension info and the same default
	 * hierarchy as the current base, but with the provided hierarchy added to the existing hierarchies.
	 *
	 * @param hierarchy the new hierarchy to add to the existing ones
	 * @return the new base.
	 */
	public AxisDimensionBase spawnWithNewHierarchy(IMultiVersionAxisHierarchy hierarchy) {
		final List<IMultiVersionAxisHierarchy> finalHierarchies = new ArrayList<>(this.hierarchies);
		finalHierarchies.add(hierarchy);
		finalHierarchies.sort(Comparator.comparingInt(IHierarchy::getOrdinal));
		final int addedIndex = finalHierarchies.indexOf(hierarchy);
		final int newDefaultIndex = addedIndex <= this.defaultHierarchyIndex
				? this.defaultHierarchyIndex + 1
				: this.defaultHierarchyIndex;
		return new AxisDimensionBase(this.cubeId, this.dimensionInfo, finalHierarchies, newDefaultIndex);
	}

	@Override
	public String toString() {
		return "Base of dimension %s".formatted(getDimensionInfo().getName());
	}

	@Generated
	public String getCubeId() {
		return this.cubeId;
	}

	@Generated
	IDimensionInfo getDimensionInfo() {
		return this.dimensionInfo;
	}

	@Generated
	public List<IMultiVersionAxisHierarchy> getHierarchies() {
		return this.hierarchies;
	}

	@Generated
	int getDefaultHierarchyIndex() {
		return this.defaultHierarchyIndex;
	}
}
