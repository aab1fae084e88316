package com.ixdaro.activepivot.core.impl.private_.structure.action;

import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdatePivotAction;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Base class for all {@link IUpdatePivotAction}.
 *
 */
@Getter
@EqualsAndHashCode
public abstract class AUpdatePivotAction implements IUpdatePivotAction {

  /** Name of the pivot to be updated. */
  protected String pivotId;

  /**
   * constructor for {@link AUpdatePivotAction}.
   *
   * @param pivotId name of the pivot to be updated
   */
  protected AUpdatePivotAction(String pivotId) {
    // The id is not final, but every shown subclass sets it only here. It takes part in the Lombok
    // equals and hash code, so two actions of the same type and fields on different pivots never
    // compare equal.
    this.pivotId = pivotId;
  }

  @Override
  public String toString() {
    // Only the simple class name is printed, so log lines do not tell apart two actions of the
    // same type on different pivots.
    return getClass().getSimpleName();
  }
}
