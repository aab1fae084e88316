package com.ixdaro.activepivot.core.intf.api.query.drillthrough;

import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.query.IContextualQuery;
import com.ixdaro.activepivot.core.intf.api.query.result.IDrillthroughRow;
import com.ixdaro.tech.core.api.query.IListQuery;
import com.ixdaro.tech.core.internal.monitoring.ITraceableQuery;

import java.util.Collection;
import java.util.List;

/**
 * Drillthrough query. This query is composed of a list of {@link ILocation}, one per row level
 * and one per grouping hierarchy. Optionally, a MDX can be added to the query.
 * <p>
 * The drillthrough query only when a list of {@link ILocation} is composed of {@link ILocation} for
 * which {@link ILocation#isRowLocation()} returns <code>true</code>. Therefore, if the list only
 * contains {@link ILocation} for which {@link ILocation#isRowLocation()} returns
 * <code>false</code>, the result of the query will only contain the requested measures for each of
 * the headers. In that case, the query is also called a "linea query".
 * </p>
 * <p>
 * The goal of a linea query is to return the headers and measure context object rows of a linea.
 * </p>
 */
public interface IDrillthroughQuery extends IContextualQuery<List<IDrillthroughRow>>, IListQuery<IDrillthroughRow>, ITraceableQuery {

	/**
	 * Plugin key of the default drill-through plugin used for the
	 * execution of {@link IDrillthroughQuery drillthrough queries}.
	 */
	String PLUGIN_KEY = "DRILLTHROUGH";

	/**
	 * @return the identifier of the pivot on which to execute the query.
	 */
	String getPivotId();

	/**
	 * @return the collection of locations for which aggregates should be retrieved.
	 */
	Collection<ILocation> getLocations();

	/**
	 * @return the list of measures.
	 */
	Collection<String> getMeasures();

	/**
	 * @return <code>true</code> if the measure values should be formatted.
	 */
	boolean getIsFormatted();

	/**
	 * @return the MDX of the query
	 */
	String getMdx();

	/**
	 * Defines the index of the first line that will be returned by the query.
	 *
	 * @param firstResult the index of the first line of the query.
	 * @deprecated scheduled for removal.
	 */
	@Override
	@Deprecated(since = "6.1.16", forRemoval = true)
	void setFirstResult(int firstResult);

	/**
	 * Sets the limitation of the number of lines that will be returned by the query.
	 *
	 * @param maxResults the maximum number of lines in the query reply.
	 * @deprecated scheduled for removal.
	 */
	@Override
	@Deprecated(since = "6.1.16", forRemoval = true)
	void setMaxResults(int maxResults);

}
