package com.ixdaro.activepivot.core.intf.internal.structure;

/**
 * Internal steps of an edit, meant to run as validate, ensureNoUnsupportedOperation, buildPlan,
 * then freeze.
 */
public interface IInternalWritableActivePivotManagerStructure
    extends IWritableActivePivotManagerStructure {

  /**
   * Freezes the state of the {@link IWritableActivePivotManagerStructure}.
   *
   * @return an immutable copy of the current state
   */
  IActivePivotManagerStructure freeze();

  /** Checks if there are no configuration errors. Throws an exception otherwise. */
  void validate();

  /** Makes sure that the update is supported. */
  void ensureNoUnsupportedOperation();

  /** @return a list of operation needed in order to update the existing structure */
  IManagerStructureUpdatePlan buildPlan();
}
