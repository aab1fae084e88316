package com.ixdaro.tech.core.api.filtering.impl;

import com.ixdaro.tech.core.api.filtering.ICondition;

/**
 * A logical default condition that behaves like Boolean::FALSE.
 * <br/>
 * <p>
 * It cannot wrap any condition: its inner set of conditions is always empty.
 * It always returns {@link Boolean#FALSE}, regardless the input.
 */
public final class FalseCondition extends LogicalCondition {

  /**
   * UID
   */
  private static final long serialVersionUID = 56L;

  /**
   * Plugin key.
   */
  public static final String PLUGIN_KEY = "FALSE";
  
  /**
   * Instance
   */
  public static final ICondition FALSE = new FalseCondition();
  
  /** Constructor */
  public FalseCondition() {
    // Always built with an empty condition array, so it never wraps anything.
    super(new ICondition[] {});
  }
  
  /**
   * @param target irrelevant
   * @return {@link Boolean#FALSE} always
   */
  @Override
  public boolean evaluate(Object target) {
    // Ignores the input entirely; even a null input gives false.
    return Boolean.FALSE;
  }

  @Override
  public String getType() {
    return PLUGIN_KEY;
  }
}
