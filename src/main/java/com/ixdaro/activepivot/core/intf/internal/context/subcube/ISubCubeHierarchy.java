package com.ixdaro.activepivot.core.intf.internal.context.subcube;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;

/** Interface used to make the difference between regular hierarchies or a subcube ones. */
public interface ISubCubeHierarchy extends IHierarchy {

	/**
	 * @return the underlying {@link IHierarchy} represented by this {@link ISubCubeHierarchy}
	 */
	IHierarchy getBaseHierarchy();
}
