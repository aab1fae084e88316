package com.ixdaro.activepivot.copper.api;

/**
 * A measure whose output type can be chosen once.
 */
public interface CopperTypableMeasure extends CopperMeasure {

  /**
   * @param type the output type (an internal type number)
   * @return the typed measure
   */
  CopperMeasure withType(int type);

  /**
   * @param literalType the output type as a literal (e.g. {@code "double"})
   * @return the typed measure
   */
  CopperMeasure withType(String literalType);
}
