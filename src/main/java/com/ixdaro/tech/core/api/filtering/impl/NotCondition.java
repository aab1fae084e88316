package com.ixdaro.tech.core.api.filtering.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.filtering.ICondition;

import java.util.Collection;

/**
 * Condition that negates another condition.
 *
 */
public final class NotCondition extends LogicalCondition {

  /**
   * The serial version UID.
   */
  private static final long serialVersionUID = 3745546845816974162L;

  /** Create an empty condition. */
  public NotCondition() {
    super();
  }

  /**
   * Create the condition with the given condition to negate.
   *
   * @param condition The condition to negate.
   */
  public NotCondition(final ICondition condition) {
    this(new ICondition[] {condition});
  }

  /**
   * Create the condition with the given condition to negate.
   *
   * @param conditions The condition to negate.
   * @throws IxdaRoRuntimeException if the parameter is not an array containing exactly one
   *     element.
   */
  public NotCondition(final ICondition[] conditions) {
    super(conditions);
    // Checked after the parent has stored the array, so evaluate can always read index 0 without a
    // bounds check.
    checkSingleCondition();
  }

  /**
   * Create the condition with the given condition to negate.
   *
   * @param conditions The condition to negate.
   * @throws IxdaRoRuntimeException if the parameter does not contain exactly one element.
   */
  public NotCondition(final Collection<? extends ICondition> conditions) {
    super(conditions);
    checkSingleCondition();
  }

  @Override
  public void setConditions(ICondition[] conditions) {
    super.setConditions(conditions);
    // Re-checked on every replacement. The conditions are already replaced when the check throws.
    checkSingleCondition();
  }

  @Override
  public boolean evaluate(final Object objectToEval) {
    // Relies on the single-condition rule. The no-argument constructor performs no check, so the
    // array may not hold one element there.
    return !this.conditions[0].evaluate(objectToEval);
  }

  @Override
  public String getType() {
    return "NOT";
  }

  /**
   * Method that checks that there is a single condition.
   *
   * @throws IxdaRoRuntimeException if the array is not an array containing exactly one element.
   */
  private void checkSingleCondition() {
    if (this.conditions.length != 1) {
      throw new IxdaRoRuntimeException(
          "A NOT condition must contain exactly one sub-condition.");
    }
  }
}
