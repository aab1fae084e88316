package com.ixdaro.activepivot.core.intf.api.query.result;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Stores the information about the session and pivot used by a drillthrough query.
 *
 */
public interface IDrillthroughQueryContext {

	/** @return the query's pivot id */
	String getPivotId();

	/** @return A copy of the hierarchies displayed for this filtered query. */
	Map<String, Map<String, List<ILevelInfo>>> getDimensions();

	/**
	 * Returns the location matching this drillthrough query context.
	 *
	 * @return locations
	 */
	Collection<ILocation> getLocations();

	/** @return The context values */
	IContext getContext();

	/**
	 * Returns all measures' names found on the pivot
	 *
	 * @return list of measures' names
	 */
	Collection<String> getMeasures();

}
