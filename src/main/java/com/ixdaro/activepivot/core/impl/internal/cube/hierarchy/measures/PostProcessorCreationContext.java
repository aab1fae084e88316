package com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.measures;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessorCreationContext;

/**
 * Simple {@link IPostProcessorCreationContext} implementation.
 *
 */
public class PostProcessorCreationContext implements IPostProcessorCreationContext {

	/** The {@link IActivePivot} to use for post-processor creation */
	protected final IActivePivot pivot;

	/** The {@link IMeasuresProvider} to use for post-processor creation */
	protected final IMeasuresProvider measuresProvider;

	/**
	 * Creates a new {@link PostProcessorCreationContext}
	 *
	 * @param pivot
	 *            The {@link IActivePivot} to use
	 * @param measuresProvider
	 *            The {@link IMeasuresProvider} to use
	 */
	public PostProcessorCreationContext(IActivePivot pivot, IMeasuresProvider measuresProvider) {
		// Both values are stored as given, without null checks.
		this.pivot = pivot;
		this.measuresProvider = measuresProvider;
	}

	@Override
	public IActivePivot getPivot() {
		return pivot;
	}

	@Override
	public IMeasuresProvider getMeasuresProvider() {
		return measuresProvider;
	}

}
