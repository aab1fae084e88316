package com.ixdaro.tech.core.api.filtering.impl;

import com.ixdaro.tech.core.api.filtering.ConditionEvaluationException;

import java.util.Objects;

/**
 * Condition that checks equality of the string representation of input objects with a given string.
 *
 */
public final class ToStringEqualCondition extends MatchingCondition {
  /** The serial version UID. */
  private static final long serialVersionUID = 60200L;

  /**
   * Constructor.
   *
   * @param matchingParameter Parameter to compare with the string representation of input objects
   */
  public ToStringEqualCondition(final String matchingParameter) {
    super(matchingParameter);
  }

  @Override
  public boolean evaluate(final Object target) throws ConditionEvaluationException {
    // A null target never matches, even when the matching parameter is null. A non-null target
    // matches a null parameter only if its toString returns null.
    return target != null && Objects.equals(this.matchingParameter, target.toString());
  }

  @Override
  public String getMatchingParameter() {
    // The cast holds because the only constructor stores a String.
    return (String) super.getMatchingParameter();
  }
}
