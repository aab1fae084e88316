/*
 * Matches inputs equal to the stored parameter through Objects.equals, so a null input matches
 * only a null parameter.
 */
package com.ixdaro.tech.core.api.filtering.impl;

import java.util.Objects;

/** Boolean "Equals" condition. */
public final class EqualCondition extends MatchingCondition {

  private static final long serialVersionUID = 60200L;

  public EqualCondition() {
    super();
  }

  public EqualCondition(final Object matchingParameter) {
    super(matchingParameter);
  }

  @Override
  public boolean evaluate(final Object input) {
    // A non-null input's own equals decides.
    return Objects.equals(input, matchingParameter);
  }
}
