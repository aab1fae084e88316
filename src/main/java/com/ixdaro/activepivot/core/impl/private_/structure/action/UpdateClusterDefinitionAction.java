/*
 * A structural action asking for a pivot's cluster definition to be updated, carrying only the
 * pivot id. Any two such actions on the same pivot imply each other, and each requires a
 * distribution restart.
 */
package com.ixdaro.activepivot.core.impl.private_.structure.action;

import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdateClusterDefinitionAction;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdatePivotActionVisitor;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdatePivotSchemaAction;

/**
 * Implementation of {@link IUpdateClusterDefinitionAction}.
 *
 */
public final class UpdateClusterDefinitionAction extends AUpdatePivotAction
    implements IUpdateClusterDefinitionAction {

  public UpdateClusterDefinitionAction(final String pivotId) {
    super(pivotId);
  }

  @Override
  public void accept(final IUpdatePivotActionVisitor visitor) {
    visitor.visit(this);
  }

  /**
   * With no data beyond the pivot id, all cluster updates on one pivot are interchangeable, and
   * this action also implies itself.
   */
  @Override
  public boolean implies(final IUpdatePivotSchemaAction otherAction) {
    // Implies any other cluster definition update on the same pivot.
    return otherAction instanceof IUpdateClusterDefinitionAction
        && ((IUpdateClusterDefinitionAction) otherAction).getPivotId().equals(this.pivotId);
  }

  /**
   * Always true.
   */
  @Override
  public boolean requireDistributionRestart() {
    return true;
  }
}
