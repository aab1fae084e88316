package com.ixdaro.activepivot.core.intf.internal.cellset;

import com.ixdaro.activepivot.core.intf.internal.postprocessing.IInternalPostProcessedRetrievalResultWriter;

/** A writer of post-processed values that turns into a retrieval result once complete. */
public interface ICompletablePostProcessedRetrievalResultWriter extends IInternalPostProcessedRetrievalResultWriter {

	/** @return the result holding the values written */
	IInternalAggregatesRetrievalResult complete();

}
