package com.ixdaro.tech.core.api.filtering.impl;

import com.ixdaro.tech.core.api.filtering.ICondition;

/**
 * A condition that always is `true`.
 * <p>
 * It is created as a LogicalCondition with empty conditions.
 * It is implemented as a singleton as it does not carry any parameter.
 *
 */
public final class TrueCondition extends LogicalCondition {

  /**
   * The serial version UID.
   */
  private static final long serialVersionUID = 56L;

  /**
   * The key of this condition for the plugin manager.
   */
  public static final String PLUGIN_KEY = "TRUE";

  /**
   * The true condition
   */
  public static final ICondition TRUE = new TrueCondition();

  /**
   * Should not be used directly, use singleton {@link #TRUE}.
   */
  public TrueCondition() {
    // The empty array lets the parent treat this as a condition with no children.
    super(new ICondition[0]);
  }

  @Override
  public boolean evaluate(final Object target) {
    // Always true
    return true;
  }

  @Override
  public String getType() {
    return PLUGIN_KEY;
  }
}
