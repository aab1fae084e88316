package com.ixdaro.activepivot.core.intf.api.location;

/** Procedure run on the positions of an {@link ILocationList}. */
@FunctionalInterface
public interface IIndexProcedure {

	/**
	 * @param index the position
	 * @return {@code false} to stop the iteration
	 */
	boolean execute(int index);

}
