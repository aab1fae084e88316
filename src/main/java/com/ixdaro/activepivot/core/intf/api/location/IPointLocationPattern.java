package com.ixdaro.activepivot.core.intf.api.location;

/**
 * A scope location and the coordinates of a {@link IHierarchicalMapping} on which it is a range
 * (its <i>range coordinates</i>): giving a dictionarized member to each range coordinate generates
 * a point location of the scope.
 */
public interface IPointLocationPattern {

	/** @return the cleansed scope location */
	ILocation getScope();

	/** @return the point of the scope: a dictionarized member per coordinate, {@code -1} on ranges */
	int[] getScopePoint();

	/** @return the coordinates of the mapping on which the scope is a range */
	int[] getRangeCoordinates();

	/** @return the number of range coordinates */
	int getRangeCoordsCount();

	/**
	 * @param rangeCoordIdx index of a range coordinate
	 * @return the hierarchy index of that coordinate in the location
	 */
	int getHierarchy(int rangeCoordIdx);

	/**
	 * @param rangeCoordIdx index of a range coordinate
	 * @return the level index of that coordinate in the location
	 */
	int getLevel(int rangeCoordIdx);

	/**
	 * @param hierarchy hierarchy index in the location
	 * @param level level index
	 * @return the index of that coordinate among the range coordinates, a negative value if it is
	 *     not one
	 */
	int getRangeCoordIndex(int hierarchy, int level);

	/**
	 * @param rangeCoordValues a dictionarized member per range coordinate
	 * @return the point location of the scope with those members
	 */
	IPointLocation generate(int[] rangeCoordValues);

	/**
	 * @param location a location
	 * @return whether the location is a point of this pattern
	 */
	boolean contains(ILocation location);

	/** @return a new builder of the points of this pattern */
	IPointLocationBuilder createBuilder();

}
