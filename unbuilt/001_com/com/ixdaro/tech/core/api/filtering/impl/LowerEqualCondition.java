/*
 * Accepts an input at or below the stored Comparable parameter; null input returns false while
 * ignoreNull is true.
 */
package com.ixdaro.tech.core.api.filtering.impl;

import com.ixdaro.tech.core.api.filtering.ConditionEvaluationException;

/**
 * Boolean "Lower or equal" condition.
 *
 * @see LowerCondition
 */
public final class LowerEqualCondition extends ComparisonMatchingCondition {

  private static final long serialVersionUID = 60200L;

  public LowerEqualCondition(final Object matchingParameter) {
    super(matchingParameter);
  }

  public LowerEqualCondition(final Object matchingParameter, final boolean ignoreNull) {
    super(matchingParameter, ignoreNull);
  }

  @Override
  public boolean evaluate(final Object input) {
    // With ignoreNull false, a null input goes on to compareTo.
    if (ignoreNull && null == input) {
      return false;
    }
    try {
      // Parameter 5 against input 5 gives zero and passes; input 6 gives a negative value and
      // fails.
      return comparableMatchingParameter.compareTo(input) >= 0;
    } catch (final Exception e) {
      throw new ConditionEvaluationException(
          e, "Failed comparison of input {0} in condition {1}.", input, this);
    }
  }
}
