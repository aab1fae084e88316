package com.ixdaro.activepivot.core.intf.internal.structure.action;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.DimensionIdentifier;

/**
 * Indicates that a dimension is added.
 *
 *
 */
public interface IAddDimensionAction extends IUpdatePivotAction {

	/**
	 * @return The identifier of the new dimension.
	 */
	DimensionIdentifier getNewDimension();

}
