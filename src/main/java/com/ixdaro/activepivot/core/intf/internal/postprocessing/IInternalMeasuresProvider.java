package com.ixdaro.activepivot.core.intf.internal.postprocessing;

import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessor;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IPostProcessedMeasure;

import java.util.Collection;

/**
 * Internal extended {@link IMeasuresProvider} API.
 *
 */
public interface IInternalMeasuresProvider extends IMeasuresProvider {

	/**
	 * Find the corresponding {@link IPostProcessor} for the provided measure.
	 * 
	 * @param measure The measure for which the post-processor should be retrieved.
	 * @return {@link IPostProcessor} the corresponding post-processor.
	 *
	 * @throws NullPointerException If input is <code>null</code>.
	 * @throws IllegalArgumentException If provided measure is absent from this {@link IMeasuresProvider}.
	 */
	IPostProcessor getPostProcessor(final IPostProcessedMeasure measure) throws NullPointerException, IllegalArgumentException;

	/** @return a view of all measures related to post-processings. */
	Collection<IPostProcessedMeasure> getAllPostProcessorsMeasures();

	/**
	 * Returns the next underlying {@link IInternalMeasuresProvider} level.
	 *
	 * @return Next underlying level provider.
	 */
	IInternalMeasuresProvider getUnderlying();
}
