/*
 * Wraps a list of measure hierarchies and dimension metadata as a cube dimension, reusing the
 * generic dimension behaviour of ADimension.
 */
package com.ixdaro.activepivot.core.impl.internal.cube.dimension.measure.impl;

import com.ixdaro.activepivot.core.impl.private_.cube.dimension.impl.ADimension;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IDimensionInfo;

import java.util.List;

/**
 * A dimension holding measure hierarchies.
 *
 */
public class MeasureDimension extends ADimension<IMeasureHierarchy> {
	
	private static final long serialVersionUID = 1L;

	public MeasureDimension(List<IMeasureHierarchy> hierarchies, IDimensionInfo dimensionInfo) {
		// The third argument to the parent constructor is always 0 for a measure dimension,
		// whatever hierarchies or metadata are passed.
		super(hierarchies, dimensionInfo, 0);
	}
}
