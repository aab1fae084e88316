package com.ixdaro.activepivot.core.intf.internal.cube;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.DimensionIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IDimensionInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;

import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * The metadata of a cube: its dimensions, hierarchies and levels, by identifier.
 */
@EqualsAndHashCode
@ToString
public final class CubeInfo {

	/** Id of the cube. */
	private final String cubeId;

	/** The dimensions. */
	private final Map<DimensionIdentifier, IDimensionInfo> dimensions;

	/** The hierarchies, Measures included. */
	private final Map<HierarchyIdentifier, IHierarchyInfo> hierarchies;

	/** The levels of each hierarchy, in level order. */
	private final Map<HierarchyIdentifier, List<ILevelInfo>> levels;

	/**
	 * Constructor.
	 *
	 * @param cubeId id of the cube
	 * @param dimensions the dimensions
	 * @param hierarchies the hierarchies, Measures included
	 * @param levels the levels of each hierarchy, in level order
	 */
	public CubeInfo(
			final String cubeId,
			final Map<DimensionIdentifier, IDimensionInfo> dimensions,
			final Map<HierarchyIdentifier, IHierarchyInfo> hierarchies,
			final Map<HierarchyIdentifier, List<ILevelInfo>> levels) {
		// The maps are stored as given, not copied. Later changes by the caller show through the
		// getters and also through the Lombok-generated equals and hashCode, which use every
		// field.
		this.cubeId = cubeId;
		this.dimensions = dimensions;
		this.hierarchies = hierarchies;
		this.levels = levels;
	}

	/** @return the id of the cube */
	public String getCubeId() {
		return this.cubeId;
	}

	/**
	 * @param dimension a dimension identifier
	 * @return the dimension, {@code null} if the cube has none of that identifier
	 */
	public IDimensionInfo getDimension(final DimensionIdentifier dimension) {
		return this.dimensions.get(dimension);
	}

	/**
	 * @param dimension a dimension identifier
	 * @return whether the cube has that dimension
	 */
	public boolean containsDimension(final DimensionIdentifier dimension) {
		// Unlike getDimension returning null, containsKey also counts an identifier that maps to a
		// null value.
		return this.dimensions.containsKey(dimension);
	}

	/** @return the identifiers of the hierarchies, Measures included */
	public Set<HierarchyIdentifier> getHierarchies() {
		// A live view of the map passed to the constructor, not a copy. Removing from it removes
		// from that map if the map allows it.
		return this.hierarchies.keySet();
	}

	/**
	 * @param hierarchy a hierarchy identifier
	 * @return the hierarchy, {@code null} if the cube has none of that identifier
	 */
	public IHierarchyInfo getHierarchy(final HierarchyIdentifier hierarchy) {
		return this.hierarchies.get(hierarchy);
	}

	/**
	 * @param hierarchy a hierarchy identifier
	 * @return whether the cube has that hierarchy
	 */
	public boolean containsHierarchy(final HierarchyIdentifier hierarchy) {
		return this.hierarchies.containsKey(hierarchy);
	}

	/**
	 * @param hierarchy a hierarchy identifier
	 * @return the levels of the hierarchy, in level order, {@code null} if it has none
	 */
	public List<ILevelInfo> getLevels(final HierarchyIdentifier hierarchy) {
		// Null both for an identifier absent from the map and for one that maps to no list.
		// Callers cannot tell the two cases apart from the result.
		return this.levels.get(hierarchy);
	}

}
