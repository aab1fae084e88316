package com.ixdaro.activepivot.core.intf.api.description;

/**
 * Common interface for all elements describing a measure derived directly from the underlying data.
 *
 */
public interface INativeMeasureDescription extends IMeasureMemberDescription {

  /**
   * Returns the alias of the measure. That is the name under it will be referenced by the pivot.
   *
   * @return Alias of the measure.
   */
  @Deprecated(since = "6.1.2")
  String getAlias();

  /**
   * @param alias Alias of the measure.
   */
  @Deprecated(since = "6.1.2")
  void setAlias(String alias);
}
