package com.ixdaro.activepivot.core.intf.internal.structure.action;

/**
 * Indicates that the metadata of a hierarchy is updated.
 *
 *
 */
public interface IUpdateHierarchyMetaDataAction extends IUpdatePivotAction {

    // No special data for now.

}
