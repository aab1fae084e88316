package com.ixdaro.activepivot.copper.api;

/**
 * A native measure of the cube (such as {@code contributors.COUNT}), whose name cannot change.
 */
public interface CopperNativeMeasure extends CopperMeasure {

  /**
   * @param alias the name displayed for this use of the native measure
   * @return the aliased measure
   */
  CopperNativeMeasure withAlias(String alias);
}
