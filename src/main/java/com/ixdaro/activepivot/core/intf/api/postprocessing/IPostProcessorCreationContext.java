package com.ixdaro.activepivot.core.intf.api.postprocessing;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;

/**
 * Context used during the creation (see {@link IPostProcessorPlugin#instantiate}) of a post-processor. This context
 * holds all necessary references in order to create a {@link IPostProcessor} for a given pivot.
 *
 */
public interface IPostProcessorCreationContext {

	/**
	 * @return the pivot for which the post processor will be created
	 */
	IActivePivot getPivot();

	/**
	 * @return the measure provider that can load measures for this context
	 */
	IMeasuresProvider getMeasuresProvider();
}
