package com.ixdaro.activepivot.core.intf.internal.store;

import com.ixdaro.activepivot.core.intf.internal.contribution.IPivotSelectionSession;

/**
 * A {@link IPivotCalculation pivot calculation} that can retrieve the {@link
 * IActivePivotSchemaSelectionSession selection session} used by the pivot.
 *
 */
public interface IActivePivotSchemaSelectionSessionAware {

  /**
   * Sets the {@link IPivotSelectionSession selection session} to use during the calculation.
   *
   * @param selectionSession The session to use.
   */
  void setSelectionSession(IPivotSelectionSession selectionSession);
}
