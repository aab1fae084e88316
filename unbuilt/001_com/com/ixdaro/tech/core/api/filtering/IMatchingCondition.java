package com.ixdaro.tech.core.api.filtering;

/** A condition used to match a parameter against the input. */
public interface IMatchingCondition extends ICondition {

  /**
   * Retrieves the parameter this condition is based upon.
   *
   * @return The condition parameter
   */
  Object getMatchingParameter();
}
