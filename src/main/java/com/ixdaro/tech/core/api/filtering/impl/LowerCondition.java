package com.ixdaro.tech.core.api.filtering.impl;

import com.ixdaro.tech.core.api.filtering.ConditionEvaluationException;
import com.ixdaro.tech.core.api.filtering.IMatchingCondition;

/**
 * A condition which implements a "lower than" semantic: matches inputs strictly lower than the
 * matching parameter, relying on its {@link Comparable} interface.
 * In particular, input values may be strings or unicode characters.<br/>
 *
 */
public final class LowerCondition extends ComparisonMatchingCondition {

  /** UID */
  private static final long serialVersionUID = 4049624424702558065L;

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
  public LowerCondition(final Object matchingParameter) {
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
  public LowerCondition(final Object matchingParameter, final boolean ignoreNull) {
    super(matchingParameter, ignoreNull);
  }
  
  @Override
  public boolean evaluate(final Object input) {
    // Null inputs only skip the comparison when ignoreNull is set.
    if (this.ignoreNull && null == input) {
      return false;
    }
    try {
      // A positive result means the parameter is larger; for example, parameter 5 and input 3
      // match.
      return this.comparableMatchingParameter.compareTo(input) > 0; 
    } catch(Exception e) {
      // Any comparison failure is wrapped with the input and this condition.
      throw new ConditionEvaluationException(e,
          "Failed comparison of input {0} in condition {1}.",
          input, this
      );
    }
  }

  @Override
  public String getType() {
    return IMatchingCondition.LOWER;
  }
}
