package com.ixdaro.activepivot.core.intf.api.query.drillthrough;

import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.query.IContextualQuery;
import com.ixdaro.activepivot.core.intf.api.query.result.IDrillthroughHeader;
import com.ixdaro.tech.core.api.query.IListQuery;

import java.util.Collection;
import java.util.List;

/**
 * To execute a {@link IDrillthroughQuery drillthrough query} and retrieve back a {@link IDrillthroughHeader header} corresponding to each measure requested.
 * It should only be used internally.
 */
public interface IDrillthroughHeadersQuery extends IContextualQuery<List<IDrillthroughHeader>>, IListQuery<IDrillthroughHeader> {

	/**
	 * The plugin key identifying implementations of {@link IDrillthroughHeadersQuery}.
	 */
	String PLUGIN_KEY = "DRILLTHROUGH_HEADERS";


	/**
	 * @return The id of the pivot on which to execute the query
	 */
	String getPivotId();


	/**
	 * @return A collection of location to define context
	 */
	Collection<ILocation> getLocations();


	/**
	 * @return A collection of measure names
	 */
	Collection<String> getMeasures();

}
