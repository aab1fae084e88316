package com.ixdaro.activepivot.core.intf.internal.postprocessing;

import com.ixdaro.activepivot.core.intf.api.postprocessing.IAdvancedAggregatesRetriever;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetchRequest;
import com.ixdaro.activepivot.core.intf.internal.cellset.IScopedAggregatesRetrievalResult;

import java.util.Collection;

/**
 * Extended API for {@link IAdvancedAggregatesRetriever} with the ability to have a custom input and result.
 *
 */
public interface IInternalAdvancedAggregatesRetriever extends IAdvancedAggregatesRetriever, IInternalPostProcessedRetrievalResultWriter {

	/**
	 * Performs all the provided {@link IPrefetchRequest}s aggregates retrievals and returns the associated {@link IScopedAggregatesRetrievalResult}.
	 * <p>
	 * Notes:
	 * <ul>
	 * <li>This result can be shared and its content will be updated to reflect the aggregates retrieval that are performed until its
	 * {@link IScopedAggregatesRetrievalResult#complete() completion}.
	 * <li>Some aggregates may be prefetched as they will be needed to execute later {@link IPostProcessor post-processings}.
	 * <li>All the aggregates retrieved will be missed by the cache memo (if needed of course).
	 * <li>The caller is tasked to monitor and perform the {@link IScopedAggregatesRetrievalResult#complete() required operations} before using this result.
	 * <li>The caller should manually send the associated request to the cache if it needs to be registered.
	 * </ul>
	 *
	 * @param prefetchRequests The prefetch requests that should be performed.
	 * @return The returned result where aggregates will be written.
	 */
	IScopedAggregatesRetrievalResult retrieveAggregates(final Collection<? extends IPrefetchRequest<?>> prefetchRequests);

}
