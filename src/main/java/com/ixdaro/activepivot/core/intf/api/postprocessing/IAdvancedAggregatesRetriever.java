package com.ixdaro.activepivot.core.intf.api.postprocessing;

import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationBuilder;

import java.util.Collection;

/**
 * Given to a post-processor computing a location: it retrieves the underlying aggregates (those
 * prefetched first) and receives the post-processed values as an {@link
 * IPostProcessedRetrievalResultWriter}.
 */
public interface IAdvancedAggregatesRetriever extends IPostProcessedRetrievalResultWriter {

	/**
	 * @param location a location
	 * @param measures measures
	 * @return their aggregates on the points of the location
	 */
	IAggregatesRetrievalResult retrieveAggregates(ILocation location, Collection<? extends IMeasureMember> measures);

	/**
	 * @param location a location
	 * @param measures measures
	 * @param filter a filter
	 * @return their aggregates on the points of the location, under the filter
	 */
	IAggregatesRetrievalResult retrieveAggregates(
			ILocation location, Collection<? extends IMeasureMember> measures, ICubeFilter filter);

	/**
	 * @param location a location
	 * @param measures measure names
	 * @return their aggregates on the points of the location
	 */
	IAggregatesRetrievalResult retrieveAggregates(ILocation location, String... measures);

	/**
	 * @param location a location
	 * @param filter a filter
	 * @param measures measure names
	 * @return their aggregates on the points of the location, under the filter
	 */
	IAggregatesRetrievalResult retrieveAggregates(ILocation location, ICubeFilter filter, String... measures);

	/**
	 * @param prefetchRequest a request of a prefetcher of the post-processor
	 * @return the aggregates it asks
	 */
	IAggregatesRetrievalResult retrieveAggregates(IPrefetchRequest<?> prefetchRequest);

	/**
	 * @param prefetcherName the name of a prefetcher of the post-processor
	 * @return the aggregates its single request asks
	 */
	IAggregatesRetrievalResult retrieveAggregates(String prefetcherName);

	/** @return a builder of the point locations of the computed location */
	IPointLocationBuilder createPointLocationBuilder();

	/**
	 * @param prefetcherName the name of a prefetcher of the post-processor
	 * @param <CONTEXT> the type of the context of its requests
	 * @return the requests that prefetcher made for the computed location
	 */
	<CONTEXT> Collection<? extends IPrefetchRequest<CONTEXT>> getPrefechRequests(String prefetcherName);

	/**
	 * @param name a measure name
	 * @return the measure of that name
	 */
	IMeasureMember getMeasure(String name);

}
