package com.ixdaro.activepivot.core.intf.api.location;

/** A list of locations, each at a dense position between 0 and the count minus one. */
public interface ILocationList {

	/** @return the number of locations */
	int getLocationCount();

	/**
	 * @param position position in the list
	 * @return the location at that position
	 */
	ILocation getLocation(int position);

	/**
	 * @param position position in the list
	 * @return the number of hierarchies of the location at that position
	 */
	int getHierarchyCount(int position);

	/**
	 * @param position position in the list
	 * @param hierarchyIdx hierarchy index
	 * @return the depth of that hierarchy in the location at that position
	 */
	int getLevelDepth(int position, int hierarchyIdx);

	/**
	 * @param position position in the list
	 * @param hierarchyIdx hierarchy index
	 * @param levelIdx level index
	 * @return the coordinate of the location at that position
	 */
	Object getCoordinate(int position, int hierarchyIdx, int levelIdx);

	/**
	 * Runs the procedure on each position until it returns {@code false}.
	 *
	 * @param procedure the procedure
	 */
	void forEachLocation(IIndexProcedure procedure);

	/**
	 * Runs the procedure on each location until it returns {@code false}.
	 *
	 * @param procedure the procedure
	 */
	void forEachLocation(ILocationProcedure procedure);

}
