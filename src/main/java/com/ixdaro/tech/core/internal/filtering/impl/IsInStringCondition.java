package com.ixdaro.tech.core.internal.filtering.impl;

import com.ixdaro.tech.core.api.filtering.impl.MatchingCondition;

import java.util.Set;

/** A condition implementation that checks if a String value is in a given set of values. */
public final class IsInStringCondition extends MatchingCondition {

  private static final long serialVersionUID = 60104L;

  /**
   * @param matchingParameter Matching parameter.
   */
  public IsInStringCondition(Set<String> matchingParameter) {
    super(matchingParameter);
  }

  @Override
  public boolean evaluate(Object input) {
    // Input is compared through toString, so non-String values can match by their text; a null
    // input throws a NullPointerException.
    return getValues().contains(input.toString());
  }

  /** @return {@link Set} of values that are valid match for this condition. */
  public Set<String> getValues() {
    // Unchecked cast: it holds only while the matching parameter is the Set of Strings passed to
    // the constructor.
    return (Set<String>) this.matchingParameter;
  }

  @Override
  public String getType() {
    return "ISINSTRING";
  }
}
