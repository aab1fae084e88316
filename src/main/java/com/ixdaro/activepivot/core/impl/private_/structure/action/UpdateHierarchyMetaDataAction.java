package com.ixdaro.activepivot.core.impl.private_.structure.action;

import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdateHierarchyMetaDataAction;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdatePivotActionVisitor;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdatePivotSchemaAction;

/** Default Implementation of {@link IUpdateHierarchyMetaDataAction} */
public class UpdateHierarchyMetaDataAction extends AUpdatePivotAction
    implements IUpdateHierarchyMetaDataAction {

  /**
   * Constructor.
   *
   * @param pivotId The id of the pivot to update.
   */
  public UpdateHierarchyMetaDataAction(String pivotId) {
    super(pivotId);
  }

  @Override
  public void accept(IUpdatePivotActionVisitor visitor) {
    // Double dispatch: the visitor picks its overload for this concrete action type.
    visitor.visit(this);
  }

  @Override
  public boolean requireDistributionRestart() {
    // Changing hierarchy meta data never asks for the distribution to be restarted.
    return false;
  }

  /**
   * Equality is whatever AUpdatePivotAction or Object defines; no equals is declared in this
   * class.
   */
  @Override
  public boolean implies(IUpdatePivotSchemaAction otherAction) {
    // Updating the meta data implies only itself.
    return this.equals(otherAction);
  }
}
