package com.ixdaro.activepivot.core.intf.api.description;

/**
 * Object that describes how a KPI property is computed. All properties (value,
 * goal, status, trend) are composed of an expression and a format string.
 */
public interface IKpiExpression {

  /**
   * Returns the MDX expression describing the KPI property.
   *
   * @return <code>String</code> representing the MDX expression
   */
  String getExpression();

  /**
   * Returns the format string associated with this KPI property.
   *
   * @return <code>String</code> representing the format string
   */
  String getFormatString();

}
