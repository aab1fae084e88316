package com.ixdaro.activepivot.core.intf.internal.context.subcube;

import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ISubCubeProperties;

/**
 * Result of the intersection operation
 *
 * Provides the result of the intersection and the {@link ISubCubeProperties} used in it.
 */
public interface ICubeFilterIntersectionWithSubCube {

	/**
	 * Provides the intersection result.
	 */
	ISubCubeProperties intersectionResult();

	/**
	 * Provides the {@link ISubCubeProperties} the filter was intersected with.
	 *
	 */
	ISubCubeProperties intersectedWith();

}
