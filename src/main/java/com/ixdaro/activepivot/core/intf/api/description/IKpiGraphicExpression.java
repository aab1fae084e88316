package com.ixdaro.activepivot.core.intf.api.description;

/**
 * Object that describes how a KPI property is computed with a graphic. Only 2
 * properties are concerned by the graphic : status and trend.
 */
public interface IKpiGraphicExpression {

  /**
   * Returns the MDX expression describing the KPI property.
   *
   * @return <code>String</code> representing the MDX expression
   */
  String getExpression();

  /**
   * Returns the graphic associated with this KPI property.
   *
   * @return <code>String</code> representing the graphic
   */
  String getGraphic();
}
