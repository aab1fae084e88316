package com.ixdaro.tech.core.api.filtering.impl;

import com.ixdaro.tech.core.api.filtering.IMatchingCondition;

import java.util.Objects;

/**
 * Plugin based objects are limited. User may require custom objects in the filter definitions.
 * As we do not want to add explicitly the object in the plugin system, this plugin provides a
 * general type which allows custom objects and is compatible with a restricted component.
 *
 * <p>Hence, this implementation represents a custom filtering condition (see ICondition).
 * This condition matches an object that is equal to the given value. The input is anything allowed
 * by Object#equals().
 *
 *
 * @see com.ixdaro.tech.core.api.filtering.ICondition
 */
public final class EqualCondition extends MatchingCondition {

  /**
   * UID
   */
  private static final long serialVersionUID = -146942399835315546L;

  /**
   * Plugin constructor.
   */
  public EqualCondition() {
  }

  /**
   * Default constructor.
   *
   * @param matchingParameter the object we compare inputs with
   */
  public EqualCondition(Object matchingParameter) {
    super(matchingParameter);
  }

  @Override
  public boolean evaluate(final Object input) {
    // Null-safe: a null input matches only a null parameter.
    return Objects.equals(input, this.matchingParameter);
  }

  @Override
  public String getType() {
    return IMatchingCondition.EQUAL;
  }
}
