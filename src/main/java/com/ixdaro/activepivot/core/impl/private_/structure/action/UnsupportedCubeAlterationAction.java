package com.ixdaro.activepivot.core.impl.private_.structure.action;

import com.ixdaro.activepivot.core.intf.internal.structure.UnsupportedCubeAlterationOperation;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IUnsupportedCubeAlterationAction;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdatePivotActionVisitor;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdatePivotSchemaAction;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * An alteration of a cube that cannot be applied to the running cube; a plan holding it is
 * refused when visited, with {@link #getException() the reason} as the cause.
 */
@Getter
@EqualsAndHashCode(callSuper = true)
public final class UnsupportedCubeAlterationAction extends AUpdatePivotAction
    implements IUnsupportedCubeAlterationAction {

  /** Why the alteration cannot be applied. */
  UnsupportedCubeAlterationOperation exception;

  public UnsupportedCubeAlterationAction(final String pivotId, final String message) {
    super(pivotId);
    // The exception is created once here, and getException returns that same instance every time.
    this.exception = new UnsupportedCubeAlterationOperation(message);
  }

  @Override
  public void accept(final IUpdatePivotActionVisitor visitor) {
    visitor.visit(this);
  }

  @Override
  public boolean implies(final IUpdatePivotSchemaAction otherAction) {
    // Only an equal action is implied, so no other alteration is ever absorbed by this one.
    return otherAction.equals(this);
  }

  @Override
  public boolean requireDistributionRestart() {
    // Never requests a distribution restart.
    return false;
  }
}
