package com.ixdaro.activepivot.core.impl.private_.cube.hierarchy.axis.impl;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IAggregationHierarchyCreationContext;

/**
 * Implementation of {@link IAggregationHierarchyCreationContext}.
 */
public class AggregationHierarchyCreationContext implements IAggregationHierarchyCreationContext {

	/** ActivePivot that contains this hierarchy */
	protected final IActivePivotVersion pivot;

	/**
	 * Constructor.
	 *
	 * @param pivot
	 *            the ActivePivot that is currently initialized
	 */
	public AggregationHierarchyCreationContext(IActivePivotVersion pivot) {
		// The pivot is kept as given and is not copied; the same reference is returned by
		// getActivePivot.
		this.pivot = pivot;
	}

	@Override
	public IActivePivotVersion getActivePivot() {
		return this.pivot;
	}

}
