package com.ixdaro.activepivot.core.intf.internal.structure.action;

/**
 * Indicates that the measures and/or the post processors are updated (partially or entirely).
 *
 *
 */
public interface IUpdateMeasuresAndProceduresAction extends IUpdatePivotAction {

    // No specific data for now. Add procedure data if you want more granularity.

}
