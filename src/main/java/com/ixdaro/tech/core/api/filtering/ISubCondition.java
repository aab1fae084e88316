package com.ixdaro.tech.core.api.filtering;

/** Condition that is based on an accessor and a sub-condition. */
public interface ISubCondition extends ICondition {

  /**
   * Retrieves the accessor used by this condition.
   *
   * @return The accessor
   */
  IAccessor getAccessor();

  /**
   * Retrieves the subcondition targeting the property extracted by this accessor.
   *
   * @return The subcondition
   */
  ICondition getCondition();
}
