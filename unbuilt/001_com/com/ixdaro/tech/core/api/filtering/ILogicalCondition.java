package com.ixdaro.tech.core.api.filtering;

/**
 * A logical condition is one like "and", "or", "not", "true", "false". It is composed by other
 * conditions. The evaluation of this kind of condition thus depends on the sub-conditions.
 */
public interface ILogicalCondition extends ICondition {

  /**
   * Retrieves this logical condition's subconditions.
   *
   * @return The subconditions
   */
  ICondition[] getConditions();
}
