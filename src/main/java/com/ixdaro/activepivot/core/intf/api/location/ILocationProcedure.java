package com.ixdaro.activepivot.core.intf.api.location;

/** Procedure run on the locations of an {@link ILocationList}. */
@FunctionalInterface
public interface ILocationProcedure {

	/**
	 * @param location the location
	 * @param rowId its position in the list
	 * @return {@code false} to stop the iteration
	 */
	boolean execute(ILocation location, int rowId);

}
