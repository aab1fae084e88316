package com.ixdaro.activepivot.core.intf.api.query;

import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.query.result.ICellSet;
import com.ixdaro.tech.core.internal.monitoring.ITraceableQuery;

import java.util.Collection;

/**
 * Query for getting aggregated values.
 *
 */
public interface IGetAggregatesQuery extends IContextualQuery<ICellSet>, ITraceableQuery {

	/**
	 * Plugin key of the default query plugin used for the execution
	 * of {@link IGetAggregatesQuery}.
	 */
	String PLUGIN_KEY = "GET_AGGREGATES";

	/**
	 * @return identifier of the pivot it should be executed on.
	 */
	String getPivotId();

	/**
	 * @return a collection of locations for which aggregates should be retrieved.
	 */
	Collection<ILocation> getLocations();

	/**
	 * @return names of measures to retrieve for every location.
	 */
	Collection<String> getMeasureSelections();

	/**
	 * @return a collection of additional measures.
	 */
	Collection<IMeasureMemberDescription> getAdditionalMeasures();

}
