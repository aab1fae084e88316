package com.ixdaro.activepivot.core.impl.internal.cube.dimension.axis.impl;

import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.InternalHierarchiesUtil;
import com.ixdaro.activepivot.core.impl.private_.cube.dimension.impl.ADimension;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IDimensionInfo;

import java.util.List;

/**
 * Implementation of {@link ADimension} for {@link IAxisHierarchy axis hierarchies}.
 *
 */
public class AxisDimension extends ADimension<IAxisHierarchy> {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 *
	 * @param hierarchies          The hierarchies of the dimension.
	 * @param dimensionInfo        The dimension's definition.
	 * @param defaultHierarchyName The name of the default hierarchy of the dimension.
	 */
	public AxisDimension(List<IAxisHierarchy> hierarchies, IDimensionInfo dimensionInfo, String defaultHierarchyName) {
		// The default hierarchy is stored as an index into the given list, so the list order must
		// not change after construction or the index would point at another hierarchy.
		super(hierarchies, dimensionInfo,
				InternalHierarchiesUtil.extractDefaultHierarchyIdx(hierarchies, defaultHierarchyName));
	}
}
