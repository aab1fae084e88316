package com.ixdaro.tech.core.api.filtering;

import java.io.Serializable;

/**
 * A conditional test for Conditional operators.
 *
 * <p>The test may be based on a boolean (yes/no), a predicate, or other criteria.
 */
@FunctionalInterface
public interface ICondition extends Serializable {

  /**
   * Tests whether a specific object matches to true or not, depending on this condition.
   *
   * @param o the object to be evaluated
   * @return true if the object matches this condition
   * @throws ConditionEvaluationException if the condition could not be evaluated
   */
  boolean evaluate(Object o) throws ConditionEvaluationException;
}
