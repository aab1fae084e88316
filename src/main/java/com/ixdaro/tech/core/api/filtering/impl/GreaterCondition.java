package com.ixdaro.tech.core.api.filtering.impl;

import com.ixdaro.tech.core.api.filtering.ConditionEvaluationException;
import com.ixdaro.tech.core.api.filtering.IMatchingCondition;

/**
 * Condition that implements a "greater than" semantics: matches inputs strictly greater than the
 * matching parameter.
 * Delegates the comparison to the matching parameter compareTo() method.
 * <br/>
 * In particular, input values may be strings or unicode characters.
 *
 */
public final class GreaterCondition extends ComparisonMatchingCondition {

  /**
   * UID
   */
  private static final long serialVersionUID = -593444357418348264L;

  /**
   * Basic constructor using the default behaviour regarding null values:
   * {@link ComparisonMatchingCondition#ComparisonMatchingCondition(Object)}
   *
   * <p>{@link #ignoreNull} is set to {@code TRUE} by default.</p>
   *
   * @param matchingParameter the value to which all inputs are compared
   *
   * @throws IllegalArgumentException if {@code matchingParameter} is not {@link Comparable}.
   */
  public GreaterCondition(Object matchingParameter) {
    super(matchingParameter);
  }

  /**
   * Full constructor with a custom behaviour regarding null values:
   * {@link ComparisonMatchingCondition#ComparisonMatchingCondition(Object, boolean)}
   *
   * @param matchingParameter the value to which all inputs are compared
   * @param ignoreNull the flag that decides whether this class passes or fails with null inputs
   *
   * @throws IllegalArgumentException if {@code matchingParameter} is not {@link Comparable}.
   */
  public GreaterCondition(Object matchingParameter, boolean ignoreNull) {
    super(matchingParameter, ignoreNull);
  }

  @Override
  public boolean evaluate(final Object input) {
    // A null input is a non-match only when ignoreNull is set; otherwise it goes through the
    // comparison.
    if (this.ignoreNull && null == input) {
      return false;
    }
    try {
      // The parameter is on the left, so a negative result means the input is greater; for
      // example, parameter 5 and input 7 give -1, which matches.
      return this.comparableMatchingParameter.compareTo(input) < 0;
    } catch(final Exception e) {
      // Comparison errors, such as a ClassCastException from mismatched types, are wrapped with
      // the input and this condition.
      throw new ConditionEvaluationException(e,
          "Failed comparison of input {0} in condition {1}.",
          input, this
      );
    }
  }

  @Override
  public String getType() {
    return IMatchingCondition.GREATER;
  }
}
