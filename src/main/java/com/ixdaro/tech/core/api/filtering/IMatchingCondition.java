package com.ixdaro.tech.core.api.filtering;

import com.ixdaro.tech.core.api.registry.IExtendedPluginValue;

/**
 * Namespace for the conditions.
 */
public interface IMatchingCondition extends ICondition, IExtendedPluginValue {

  /**
   * Constant for the equal condition.
   */
  String EQUAL = "EQUAL";

  /**
   * Constant for the greater condition.
   */
  String GREATER = "GREATER";

  /**
   * Constant for the greater or equal condition.
   */
  String GREATEREQUAL = "GREATEREQUAL";

  /**
   * Constant for the lower condition.
   */
  String LOWER = "LOWER";

  /**
   * Constant for the lower or equal condition.
   */
  String LOWEREQUAL = "LOWEREQUAL";

  /**
   * Constant for the matching condition using "like" in input string.
   */
  String LIKE = "LIKE";

  /**
   * Constant for the "in set" condition.
   */
  String IN = "IN";

  /**
   * Constant for the matching condition that tests string equality by applying ToString() on input
   * objects.
   */
  String TOSTRINGEQUAL = "TOSTRINGEQUAL";

  /**
   * @return The parameter against which the input will be matched
   */
  Object getMatchingParameter();
}
