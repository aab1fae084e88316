/*
 * A structural action that removes one partial aggregate provider, by name, from one pivot. It
 * dispatches itself to the visitor's removal overload, counts as implied only by an equal removal,
 * and always requires a distribution restart.
 */
package com.ixdaro.activepivot.core.impl.private_.structure.action;

import com.ixdaro.activepivot.core.intf.internal.structure.action.IRemovePartialProviderAction;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdatePivotActionVisitor;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdatePivotSchemaAction;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Implementation of {@link IRemovePartialProviderAction}.
 *
 */
@Getter
@EqualsAndHashCode(callSuper = true)
public final class RemovePartialProviderAction extends AUpdatePivotAction
    implements IRemovePartialProviderAction {

  /** The name of the partial provider to remove */
  String partialProviderName;

  public RemovePartialProviderAction(final String pivotId, final String partialProviderName) {
    super(pivotId);
    this.partialProviderName = partialProviderName;
  }

  @Override
  public void accept(final IUpdatePivotActionVisitor visitor) {
    visitor.visit(this);
  }

  /**
   * Uses the Lombok-generated equals, which also calls the superclass equality and compares the
   * provider name, so only the same removal implies this one.
   */
  @Override
  public boolean implies(final IUpdatePivotSchemaAction otherAction) {
    // Only implied by an equal remove partial provider action
    return otherAction instanceof IRemovePartialProviderAction && otherAction.equals(this);
  }

  /**
   * Always true, whatever the provider name.
   */
  @Override
  public boolean requireDistributionRestart() {
    return true;
  }
}
