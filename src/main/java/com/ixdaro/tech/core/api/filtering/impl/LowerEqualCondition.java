package com.ixdaro.tech.core.api.filtering.impl;

import com.ixdaro.tech.core.api.filtering.ConditionEvaluationException;
import com.ixdaro.tech.core.api.filtering.IMatchingCondition;

/**
 * A condition which implements a "lower or equal than" semantic: matches inputs lower than or
 * equal to the matching parameter, relying on its {@link Comparable} interface.
 *
 */
public final class LowerEqualCondition extends ComparisonMatchingCondition {

  /** UID */
  private static final long serialVersionUID = 2018648626120335145L;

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
  public LowerEqualCondition(final Object matchingParameter) {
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
  public LowerEqualCondition(final Object matchingParameter, final boolean ignoreNull) {
    super(matchingParameter, ignoreNull);
  }

  @Override
  public boolean evaluate(final Object input) {
    // When ignoreNull is set, a null input never matches.
    if (this.ignoreNull && null == input) {
      return false;
    }
    try {
      // Zero or more from the parameter's side means the input is at most the parameter; parameter
      // 5 and input 5 match.
      return this.comparableMatchingParameter.compareTo(input) >= 0;
    } catch (Exception e) {
      // Comparison exceptions are rethrown as evaluation exceptions with context.
      throw new ConditionEvaluationException(e,
          "Failed comparison of input {0} in condition {1}.",
          input, this
      );
    }
  }

  @Override
  public String getType() {
    return IMatchingCondition.LOWEREQUAL;
  }
}
