package com.ixdaro.activepivot.core.intf.api.location;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.database.api.ICondition;

import java.util.Collection;

/** Turns the locations of a drillthrough into a condition on the facts of the cube. */
public interface ILocationInterpreter {

	/**
	 * @param pivot the cube
	 * @param locations the locations to drill through
	 * @param measures the measures asked
	 * @return the condition matching the facts that contribute to the locations
	 */
	ICondition buildCondition(IActivePivot pivot, Collection<ILocation> locations, Collection<String> measures);

}
