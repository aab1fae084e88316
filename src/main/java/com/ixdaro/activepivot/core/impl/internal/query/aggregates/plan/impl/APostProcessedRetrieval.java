package com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.impl;

import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessor;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IPostProcessedMeasure;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IExecutionPlan;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IPostProcessedRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.ISubTask;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;

import java.util.Collection;
import java.util.Collections;

/**
 * Base implementation for {@link IPostProcessedRetrieval}.
 *
 */
public abstract class APostProcessedRetrieval extends AAggregatesRetrieval implements IPostProcessedRetrieval {

	/** {@link IPostProcessedMeasure Measure} to compute */
	protected final IPostProcessedMeasure measure;
	/** Post-processor to evaluate the measure */
	protected final IPostProcessor postProcessor;

	/**
	 * Constructor.
	 *
	 * @param parentRetrieval the parent task
	 * @param executionPlan the execution plan of this task
	 * @param location the location from which to compute this
	 * @param measure the measure to compute
	 * @param postProcessor the post-processor to evaluate the measure
	 */
	protected APostProcessedRetrieval(ISubTask<?> parentRetrieval, IExecutionPlan executionPlan, final IScopeLocation location, final int partition, final IPostProcessedMeasure measure, final IPostProcessor postProcessor) {
		// The single measure is fixed at construction, so getMeasures always returns a one-element
		// set.
		super(parentRetrieval, executionPlan, location, partition);
		this.measure = measure;
		this.postProcessor = postProcessor;
	}

	@Override
	public Collection<? extends IPostProcessedMeasure> getMeasures() {
		// Returns a fresh immutable singleton, so callers cannot add measures through it.
		return Collections.singleton(this.measure);
	}

	@Override
	public IPostProcessedMeasure getMeasure() {
		return this.measure;
	}

	@Override
	public IPostProcessor getPostProcessor() {
		return this.postProcessor;
	}

	/**
	 * A fence must be released with releaseFence on the same object, typically in a finally block,
	 * or the collector stays held back.
	 */
	protected Object acquireFence() {
		return ActiveCollector.acquireFastFence();
	}

	protected void releaseFence(final Object fence) {
		ActiveCollector.releaseFastFence(fence);
	}
}
