package com.ixdaro.activepivot.core.intf.internal.query;

import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.tech.core.api.query.IQuery;

import java.util.Collection;
import java.util.Set;

/**
 * A query to expand locations in an extension point so that those locations are totally defined
 * with specific names instead of positions or indices.
 *
 */
public interface IExpandLocationsQuery extends IQuery<Set<ILocation>> {
	
	/** Plugin key */
	String PLUGIN_KEY = "EXPAND_LOCATIONS";

	/**
	 * @return The locations to expand
	 */
	Collection<ILocation> getLocations();
	
	/**
	 * @return list of measures to keep during expansion
	 */
	Collection<String> getMeasures();
	
}
