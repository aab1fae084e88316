package com.ixdaro.tech.core.api.filtering.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.filtering.ICondition;

import java.util.Collection;

/**
 * Condition that wraps a single condition and negates its result.
 *
 */
public final class NotCondition extends LogicalCondition {

  /** The serial version UID. */
  private static final long serialVersionUID = 60200L;

  /** Default constructor. */
  public NotCondition() {
    // default constructor
  }

  /**
   * Constructor with a single condition. The given condition will be used to evaluate the condition.
   *
   * @param condition Condition to wrap
   */
  public NotCondition(final ICondition condition) {
    // The single condition is wrapped in a one-element array so the array constructor's size check
    // is applied here too.
    this(new ICondition[] {condition});
  }

  /**
   * Constructor with an array of conditions.
   *
   * @param conditions Array of conditions. Must contain a single element
   */
  public NotCondition(final ICondition[] conditions) {
    super(conditions);
    // The check runs after super has stored the array, because it reads this.conditions. A null
    // argument fails before reaching it.
    checkSingleCondition();
  }

  /**
   * Constructor with a collection of conditions.
   *
   * @param conditions Collection of conditions. Must contain a single element
   */
  public NotCondition(final Collection<? extends ICondition> conditions) {
    super(conditions);
    checkSingleCondition();
  }

  @Override
  public void setConditions(final ICondition[] conditions) {
    super.setConditions(conditions);
    // Replacing the conditions goes through the same check, so a NOT keeps exactly one
    // sub-condition for its whole life, not just after construction.
    checkSingleCondition();
  }

  @Override
  public boolean evaluate(final Object target) {
    // This indexes slot 0 without a guard. That is only valid because every constructor and
    // setConditions reject any length other than one.
    return !this.conditions[0].evaluate(target);
  }

  /**
   * Checks that number of conditions is exactly one.
   *
   * @throws IxdaRoRuntimeException if the condition does not contain exactly one sub-condition
   */
  private void checkSingleCondition() {
    // Both an empty array and one with two or more elements are rejected.
    if (this.conditions.length != 1) {
      throw new IxdaRoRuntimeException(
          "A NOT condition must contain exactly one sub-condition.");
    }
  }
}
