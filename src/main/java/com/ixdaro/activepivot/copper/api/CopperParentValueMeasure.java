package com.ixdaro.activepivot.copper.api;

/**
 * A measure read at an ancestor of the queried location.
 */
public interface CopperParentValueMeasure extends CopperMeasure {

  /**
   * Returns null where the ancestor would be above the top level, instead of the top value.
   *
   * @return the new measure
   */
  CopperParentValueMeasure nullAtTopLevels();

}
