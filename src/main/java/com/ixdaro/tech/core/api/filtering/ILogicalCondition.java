package com.ixdaro.tech.core.api.filtering;

import com.ixdaro.tech.core.api.registry.IExtendedPluginValue;

/**
 * Logical conditions are intra-class composites that rely on multiple conditions and combine them
 * with a logical operator.
 *
 */
public interface ILogicalCondition extends ICondition, IExtendedPluginValue {

  /**
   * Constant for default or condition
   */
  String OR = "OR";

  /**
   * Constant for default and condition
   */
  String AND = "AND";

  /**
   * Constant for default not condition
   */
  String NOT = "NOT";
  
  /** @return The inner conditions */
  ICondition[] getConditions();
}
