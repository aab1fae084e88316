package com.ixdaro.tech.core.api.filtering.impl;

import com.ixdaro.tech.core.api.filtering.ConditionEvaluationException;
import com.ixdaro.tech.core.api.filtering.IMatchingCondition;

/**
 * Condition that implements a "greater or equal than" semantics: matches inputs greater than or
 * equal to the matching parameter.
 * Delegates the comparison to the matching parameter compareTo() method.
 * <br/>
 * In particular, input values may be strings or unicode characters.
 *
 */
public final class GreaterEqualCondition extends ComparisonMatchingCondition {

  /**
   * UID
   */
  private static final long serialVersionUID = -648207048153996064L;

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
  public GreaterEqualCondition(Object matchingParameter) {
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
  public GreaterEqualCondition(Object matchingParameter, boolean ignoreNull) {
    super(matchingParameter, ignoreNull);
  }

  @Override
  public boolean evaluate(final Object input) throws ConditionEvaluationException {
    // Nulls are skipped only when ignoreNull is set.
    if (this.ignoreNull && null == input) {
      return false;
    }
    try {
      // A result of zero or less from the parameter's side means the input is at least the
      // parameter; parameter 5 and input 5 match.
      return this.comparableMatchingParameter.compareTo(input) <= 0;
    } catch (final Exception e) {
      // Failures of compareTo, for example incompatible types, are rethrown with context.
      throw new ConditionEvaluationException(e,
          "Failed comparison of input {0} in condition {1}.",
          input, this
      );
    }
  }

  @Override
  public String getType() {
    return IMatchingCondition.GREATEREQUAL;
  }
}
