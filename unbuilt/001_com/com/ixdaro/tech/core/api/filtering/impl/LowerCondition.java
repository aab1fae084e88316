/*
 * Accepts an input strictly below the stored Comparable parameter; null input returns false unless
 * ignoreNull was passed as false.
 */
package com.ixdaro.tech.core.api.filtering.impl;

import com.ixdaro.tech.core.api.filtering.ConditionEvaluationException;

/**
 * Boolean "Lower" condition. The condition object must be a Comparable in order to perform the
 * validation.
 */
public final class LowerCondition extends ComparisonMatchingCondition {

  private static final long serialVersionUID = 60200L;

  public LowerCondition(final Object matchingParameter) {
    super(matchingParameter);
  }

  public LowerCondition(final Object matchingParameter, final boolean ignoreNull) {
    super(matchingParameter, ignoreNull);
  }

  @Override
  public boolean evaluate(final Object input) {
    if (ignoreNull && null == input) {
      return false;
    }
    try {
      // Parameter 5 against input 3 compares positive, so 3 passes; input 5 gives zero and fails.
      return comparableMatchingParameter.compareTo(input) > 0;
    } catch (final Exception e) {
      // Comparison errors are rethrown as ConditionEvaluationException naming the input.
      throw new ConditionEvaluationException(
          e, "Failed comparison of input {0} in condition {1}.", input, this);
    }
  }

}
