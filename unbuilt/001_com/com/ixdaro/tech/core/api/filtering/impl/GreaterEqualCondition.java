/*
 * Accepts an input at or above the stored Comparable parameter; null input yields false while
 * ignoreNull is true.
 */
package com.ixdaro.tech.core.api.filtering.impl;

import com.ixdaro.tech.core.api.filtering.ConditionEvaluationException;

/**
 * Boolean "Greater or equal" condition.
 *
 * @see GreaterCondition
 */
public final class GreaterEqualCondition extends ComparisonMatchingCondition {

  private static final long serialVersionUID = 60200L;

  public GreaterEqualCondition(final Object matchingParameter) {
    super(matchingParameter);
  }

  public GreaterEqualCondition(final Object matchingParameter, final boolean ignoreNull) {
    super(matchingParameter, ignoreNull);
  }

  @Override
  public boolean evaluate(final Object input) throws ConditionEvaluationException {
    if (ignoreNull && null == input) {
      return false;
    }
    try {
      // Parameter 5 against input 5 compares to zero, so equal values pass as well.
      return comparableMatchingParameter.compareTo(input) <= 0;
    } catch (final Exception e) {
      // Any exception from compareTo, such as a ClassCastException for an input of another type,
      // is wrapped in ConditionEvaluationException.
      throw new ConditionEvaluationException(
          e, "Failed comparison of input {0} in condition {1}.", input, this);
    }
  }
}
