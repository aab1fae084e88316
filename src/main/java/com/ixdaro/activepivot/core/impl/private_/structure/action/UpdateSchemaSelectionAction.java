/*
 * Schema action with no fields, so every instance behaves the same. It implies any other selection
 * update and prints only its class name.
 */
package com.ixdaro.activepivot.core.impl.private_.structure.action;

import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdatePivotSchemaAction;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdateSchemaSelectionAction;

import lombok.NoArgsConstructor;

/** Implementation of the action that updates the schema selection. */
@NoArgsConstructor
public final class UpdateSchemaSelectionAction implements IUpdateSchemaSelectionAction {
  @Override
  public boolean implies(IUpdatePivotSchemaAction otherAction) {
    // Pivot ids play no part here: any selection update at all is implied, and null gives false.
    return otherAction instanceof IUpdateSchemaSelectionAction;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName();
  }
}
