/*
 * Describes a change to one pivot's measures and procedures. It dispatches itself to the visitor,
 * counts any other measures-and-procedures action on the same pivot as implied, and always asks
 * for a distribution restart.
 */
package com.ixdaro.activepivot.core.impl.private_.structure.action;

import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdateMeasuresAndProceduresAction;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdatePivotActionVisitor;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdatePivotSchemaAction;

/** Default Implementation of {@link IUpdateMeasuresAndProceduresAction} */
public final class UpdateMeasuresAndProceduresAction extends AUpdatePivotAction
    implements IUpdateMeasuresAndProceduresAction {

  public UpdateMeasuresAndProceduresAction(String pivotId) {
    super(pivotId);
  }

  @Override
  public void accept(IUpdatePivotActionVisitor visitor) {
    visitor.visit(this);
  }

  @Override
  public boolean implies(IUpdatePivotSchemaAction otherAction) {
    // Any implementation of the interface with an equal pivot id is implied, whatever its class; a
    // null argument fails the instanceof test and gives false.
    return otherAction instanceof IUpdateMeasuresAndProceduresAction updateMeasuresAndProceduresAction
        && updateMeasuresAndProceduresAction.getPivotId().equals(this.pivotId);
  }

  @Override
  public boolean requireDistributionRestart() {
    return true;
  }
}
