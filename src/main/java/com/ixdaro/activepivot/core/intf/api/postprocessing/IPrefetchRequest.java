package com.ixdaro.activepivot.core.intf.api.postprocessing;

/**
 * Encapsulates a prefetch request from an {@link IPrefetcher} in order to handle the way prefetches are triggered.
 *
 */
public interface IPrefetchRequest<CONTEXT> extends IAggregatesRetrievalDescription {

	/**
	 * Returns the caller-defined context carried along with this prefetch request.
	 */
	CONTEXT getContext();
}
