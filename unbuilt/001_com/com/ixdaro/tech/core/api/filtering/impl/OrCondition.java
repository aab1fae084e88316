package com.ixdaro.tech.core.api.filtering.impl;

import com.ixdaro.tech.core.api.filtering.ICondition;

import java.util.Collection;

/**
 * Condition that wraps sub-conditions and combines their results using the <b>OR</b> operator.
 *
 */
public final class OrCondition extends LogicalCondition {

  /** The serial version UID. */
  private static final long serialVersionUID = 60200L;

  /**
   * Constructor with an array of conditions.
   *
   * @param conditions Array of conditions
   */
  public OrCondition(final ICondition[] conditions) {
    super(conditions);
  }

  /**
   * Constructor with a collection of conditions.
   *
   * @param conditions Collection of conditions
   */
  public OrCondition(final Collection<? extends ICondition> conditions) {
    super(conditions);
  }

  @Override
  public boolean evaluate(final Object target) {
    // Proceed to evaluate each condition. Stop at the first one
    // that evaluated to true. If there are no conditions or if all
    // conditions evaluate to false, we return false
    for (final ICondition condition : this.conditions) {
      // The loop short-circuits, so conditions after the first true one are never evaluated.
      // Callers should not rely on side effects of later conditions.
      if (condition.evaluate(target)) {
        return true;
      }
    }
    // An empty OR evaluates to false, the identity value for OR.
    return false;
  }
}
