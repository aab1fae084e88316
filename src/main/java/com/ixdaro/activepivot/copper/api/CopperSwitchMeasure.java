package com.ixdaro.activepivot.copper.api;

/**
 * A measure choosing, per member of a level, which underlying measure to read.
 */
public interface CopperSwitchMeasure extends CopperMeasure {

  /**
   * @param aboveLevelMeasure the measure read at locations above the switching level
   * @return the new measure
   */
  CopperMeasure withAboveLevelMeasure(CopperMeasure aboveLevelMeasure);
}
