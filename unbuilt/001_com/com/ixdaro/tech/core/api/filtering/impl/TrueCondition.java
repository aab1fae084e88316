package com.ixdaro.tech.core.api.filtering.impl;

import com.ixdaro.tech.core.api.filtering.ICondition;

/**
 * Condition that always returns true.
 *
 */
public final class TrueCondition extends LogicalCondition {

  /** The serial version UID. */
  private static final long serialVersionUID = 60200L;

  /** One instance of a true condition. */
  public static final ICondition TRUE = new TrueCondition();

  /** Constructor. */
  public TrueCondition() {
    // An empty array is passed so the inherited conditions are never null. evaluate ignores them
    // anyway.
    super(new ICondition[0]);
  }

  @Override
  public boolean evaluate(final Object target) {
    // The target is not inspected, so null input also yields true.
    return true;
  }
}
