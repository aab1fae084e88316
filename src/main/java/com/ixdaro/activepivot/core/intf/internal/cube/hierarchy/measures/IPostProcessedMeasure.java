package com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessor;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessorCreationContext;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;

/**
 * Interface for {@link IMeasureMember} whose value is not stored in an
 * aggregate provider but computed by an {@link IPostProcessor}.
 *
 * 
 */
public interface IPostProcessedMeasure extends IMeasureMember {

	/**
	 * Init Phase 1: create the {@link IPostProcessor} by delegating to
	 * {@link #createPostProcessor(IPostProcessorCreationContext)} and register
	 * all private measures needed by this post-processor.
	 *
	 * @param postProcessor
	 *            The owning post processor
	 */
	void prepareInit(IPostProcessor postProcessor);

	/**
	 * Init Phase 2: initialize the {@link IPostProcessor} by delegating to
	 * {@link IPostProcessor#init()}.
	 *
	 */
	void init() throws IxdaRoException;

	/**
	 * Create the {@link IPostProcessor} for this measure. Is up to create from
	 * scratch a new post processor or to reuse an existing one (cf
	 * {@link IPostProcessedMeasure#prepareInit(IPostProcessor) #prepareInit(IPostProcessor)}).
	 *
	 * @param context
	 *            the
	 *            {@link IPostProcessorCreationContext post processor creation context}.
	 *
	 * @return the created post processor.
	 */
	IPostProcessor createPostProcessor(IPostProcessorCreationContext context);

	/**
	 * @return the name of the {@link IPostProcessor} to use to compute the value
	 *         of this measure
	 */
	String getPostProcessorType();

}
