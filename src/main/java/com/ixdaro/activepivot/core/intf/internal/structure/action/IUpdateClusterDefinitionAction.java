package com.ixdaro.activepivot.core.intf.internal.structure.action;

/**
 * Indicates that a cluster definition is updated.
 *
 *
 */
public interface IUpdateClusterDefinitionAction extends IUpdatePivotAction {

    // No special data for now.

}
