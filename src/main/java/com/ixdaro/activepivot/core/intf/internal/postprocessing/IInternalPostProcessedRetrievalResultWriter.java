/*
 * Extends the post-processed result writer interface and only narrows the location type it exposes
 * to internal callers.
 */
package com.ixdaro.activepivot.core.intf.internal.postprocessing;

import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessedRetrievalResultWriter;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;

/**
 * Internal extension of {@link IPostProcessedRetrievalResultWriter}.
 *
 */
public interface IInternalPostProcessedRetrievalResultWriter extends IPostProcessedRetrievalResultWriter {

	/**
	 * Covariant override: internal callers get an IScopeLocation here instead of the supertype's
	 * return type.
	 */
	@Override
	IScopeLocation getLocation();
}
