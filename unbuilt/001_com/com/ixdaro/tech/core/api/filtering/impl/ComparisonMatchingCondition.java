package com.ixdaro.tech.core.api.filtering.impl;

import com.ixdaro.tech.core.internal.log.MessageUtil;

import lombok.EqualsAndHashCode;

/** Abstract super class for all comparison conditions */
@EqualsAndHashCode(callSuper = true)
public abstract class ComparisonMatchingCondition extends MatchingCondition {

  private static final long serialVersionUID = 60200L;

  /** Flag to handle null values. */
  protected boolean ignoreNull;

  /**
   * cache of the comparison parameter, as a Comparable with correct parameterized type.
   *
   * <p>This is to ensure that the declaration of the comparison parameter appropriately check that
   * it implements Comparable.
   */
  protected Comparable<Object> comparableMatchingParameter;

  /**
   * @param matchingParameter the comparison parameter value
   */
  protected ComparisonMatchingCondition(final Object matchingParameter) {
    super(matchingParameter);
    // By default a null input makes comparisons false instead of being passed to compareTo.
    this.ignoreNull = true;
  }

  /**
   * @param matchingParameter the comparison parameter value
   * @param ignoreNull should null values be considered as <code>false</code> or as meaningful
   *     values (<code>true</code>)
   */
  protected ComparisonMatchingCondition(
      final Object matchingParameter, final boolean ignoreNull) {
    super(matchingParameter);
    this.ignoreNull = ignoreNull;
  }

  @Override
  public void setMatchingParameter(final Object matchingParameter) {
    // The parameter is checked here rather than at evaluation time, so a non-Comparable parameter
    // fails construction; null also fails because instanceof is false for it.
    if (!(matchingParameter instanceof Comparable)) {
      final String msg =
          MessageUtil.formMessage(
              "Cannot use comparison condition {0} with non " +
                  "comparable input object {1}.",
              this.getClass(),
              matchingParameter);
      throw new IllegalArgumentException(msg);
    }
    // Both fields are set without calling the superclass setter, so the cached hash flag in
    // MatchingCondition is not reset by this method.
    this.matchingParameter = matchingParameter;
    // The unchecked cast lets evaluate call compareTo with any input; a type mismatch then
    // surfaces as a ConditionEvaluationException.
    this.comparableMatchingParameter = (Comparable<Object>) matchingParameter;
  }
}
