package com.ixdaro.activepivot.core.intf.api.copper;

/**
 * Public API for a {@link CopperLevelCondition}.
 */
public interface CopperLevelCondition {

  /**
   * Combines two conditions into a new condition rather than changing this one.
   */
  CopperLevelCondition and(CopperLevelCondition other);

  CopperLevelCondition or(CopperLevelCondition other);

}
