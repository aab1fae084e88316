package com.ixdaro.activepivot.core.intf.internal.structure.action;

/**
 * Indicates that a field is added to the selection.
 *
 *
 */
public interface IUpdateSchemaSelectionAction extends IUpdatePivotSchemaAction {

    // No special data for now.

}
