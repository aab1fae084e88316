/*
 * Accepts an input only when every sub-condition accepts it, checking them in array order.
 */
package com.ixdaro.tech.core.api.filtering.impl;

import com.ixdaro.tech.core.api.filtering.ICondition;

import java.util.Collection;

/** Boolean "And" condition. */
public final class AndCondition extends LogicalCondition {

  private static final long serialVersionUID = 60200L;

  public AndCondition() {
    super();
  }

  public AndCondition(ICondition[] conditions) {
    super(conditions);
  }

  public AndCondition(Collection<? extends ICondition> conditions) {
    super(conditions);
  }

  @Override
  public boolean evaluate(Object o) {
    for (final ICondition condition : conditions) {
      // The first rejection returns at once, so later conditions are not evaluated.
      if (!condition.evaluate(o)) {
        return false;
      }
    }
    // An empty array reaches here, so it accepts everything.
    return true;
  }
}
