package com.ixdaro.activepivot.core.intf.api.location;

import com.ixdaro.tech.core.api.properties.IxdaRoProperty;
import com.ixdaro.tech.core.api.properties.PropertyRegistry;

/**
 * A location of the cube: for each hierarchy (the Measures hierarchy excluded), the path of
 * coordinates from the first level down to the deepest expressed level.
 *
 * <p>A coordinate is either a member, {@code null} (a wildcard: every member of that level) or a
 * {@link java.util.Collection} of members. A location holding a wildcard or a collection is a
 * <i>range</i> location, otherwise it is a <i>point</i> location.
 */
public interface ILocation {

	/** Written in place of a {@code null} (wildcard) coordinate in the text form of a location. */
	String WILDCARD = PropertyRegistry.getString(IxdaRoProperty.WILDCARD_SYSTEM_PROPERTY, "*");

	/** Separates two hierarchies in the text form of a location. */
	String HIERARCHY_SEPARATOR =
			PropertyRegistry.getString(IxdaRoProperty.HIERARCHY_SEPARATOR_SYSTEM_PROPERTY, "|");

	/** Separates two levels of one hierarchy in the text form of a location. */
	String LEVEL_SEPARATOR =
			PropertyRegistry.getString(IxdaRoProperty.LEVEL_SEPARATOR_SYSTEM_PROPERTY, "\\");

	/** @return the number of hierarchies of the location */
	int getHierarchyCount();

	/**
	 * @param hierarchyIndex index of the hierarchy in the location
	 * @return the number of levels expressed for that hierarchy
	 */
	int getLevelDepth(int hierarchyIndex);

	/**
	 * @param hierarchyIndex index of the hierarchy in the location
	 * @param levelIndex index of the level in the hierarchy
	 * @return the coordinate: a member, {@code null} for a wildcard or a collection of members
	 */
	Object getCoordinate(int hierarchyIndex, int levelIndex);

	/** @return whether a coordinate of the location is a wildcard or a collection */
	boolean isRange();

	/** @return a copy of the coordinates, one array per hierarchy */
	Object[][] arrayCopy();

	/**
	 * @param pattern for each hierarchy and level, whether the coordinate is left free
	 * @return the pattern of this location whose free coordinates are the given ones
	 */
	ILocationPattern createPattern(boolean[][] pattern);

	/** @return the pattern of this location whose free coordinates are its range coordinates */
	ILocationPattern createRangeCoordPattern();

}
