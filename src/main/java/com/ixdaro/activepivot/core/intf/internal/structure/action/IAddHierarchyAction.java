package com.ixdaro.activepivot.core.intf.internal.structure.action;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;

/**
 * Indicates that a hierarchy is added.
 *
 *
 */
public interface IAddHierarchyAction extends IUpdatePivotAction {

	/**
	 * @return The identifier of the new hierarchy.
	 */
	HierarchyIdentifier getNewHierarchy();

}
