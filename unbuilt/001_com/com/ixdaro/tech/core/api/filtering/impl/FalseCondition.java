/*
 * Rejects every input without inspecting it; FALSE offers a shared instance.
 */
package com.ixdaro.tech.core.api.filtering.impl;

import com.ixdaro.tech.core.api.filtering.ICondition;

/** Condition that is always evaluated as "false" */
public final class FalseCondition extends LogicalCondition {

  private static final long serialVersionUID = 60200L;

  public static final ICondition FALSE = new FalseCondition();

  public FalseCondition() {
    // All instances hold an empty array and are therefore equal, with one hash code.
    super(new ICondition[0]);
  }

  @Override
  public boolean evaluate(final Object target) {
    return false;
  }
}
