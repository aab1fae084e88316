/*
 * Accepts an input strictly greater than the stored parameter, which the parent requires to be
 * Comparable. Null input is rejected unless ignoreNull is false.
 */
package com.ixdaro.tech.core.api.filtering.impl;

import com.ixdaro.tech.core.api.filtering.ConditionEvaluationException;

/**
 * Boolean "Greater" condition. The condition object must be a Comparable in order to perform the
 * validation.
 */
public final class GreaterCondition extends ComparisonMatchingCondition {

  private static final long serialVersionUID = 60200L;

  public GreaterCondition(final Object matchingParameter) {
    super(matchingParameter);
  }

  public GreaterCondition(final Object matchingParameter, final boolean ignoreNull) {
    super(matchingParameter, ignoreNull);
  }

  @Override
  public boolean evaluate(final Object input) {
    if (ignoreNull && null == input) {
      return false;
    }
    try {
      // The parameter is compared to the input, so the sign is reversed: parameter 5 against input
      // 7 is negative and 7 passes.
      return comparableMatchingParameter.compareTo(input) < 0;
    } catch (final Exception e) {
      throw new ConditionEvaluationException(
          e, "Failed comparison of input {0} in condition {1}.", input, this);
    }
  }

}
