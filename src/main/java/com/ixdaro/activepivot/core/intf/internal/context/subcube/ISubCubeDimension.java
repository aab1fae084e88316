package com.ixdaro.activepivot.core.intf.internal.context.subcube;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IDimension;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;

/** Interface used to make the difference between regular dimensions or a sub-cube ones. */
public interface ISubCubeDimension<H extends IHierarchy> extends IDimension<H> {

	/** @return the underlying base Dimension represented by this sub-cube dimension */
	IDimension<? extends H> getBaseDimension();
}
