package com.ixdaro.activepivot.copper.private_.pivot.hierarchy;

import com.ixdaro.activepivot.copper.internal.exception.UserErrorException;
import com.ixdaro.activepivot.core.intf.api.copper.CopperLevelCondition;

import java.util.Set;

/**
 * A level condition that can be combined with other conditions. AND is always allowed, while OR is
 * restricted to what a cube filter can express.
 */
public interface IInternalCopperLevelCondition extends CopperLevelCondition {

  /**
   * Adds a level condition that will be combined to the current condition using an OR connector.
   *
   * @param condition The level condition (the one passed in argument) that will be combined to the
   *     current condition (the one that called this method) in an OR expression.
   * @return Cube filter where sub-conditions are combined in an OR expression.
   * @throws UserErrorException : Combining complex sub-conditions in an OR expression is not
   *                            supported.
   * @throws IllegalArgumentException : Combining condition is not an instance of {@link
   *                                  IInternalCopperLevelCondition}.
   */
  @Override
  default CopperLevelCondition or(CopperLevelCondition condition) {
    // The other condition must be internal so that its restricted levels and disjunction flag can
    // be read; any other type is rejected.
    if (condition instanceof IInternalCopperLevelCondition internalCondition) {
      // OR is allowed only when both sides restrict exactly the same set of level names and both
      // contain no AND. For example, two conditions each on {"City"} can be combined, but {"City"}
      // with {"City","Country"} cannot.
      if (isOrConditionSupportedByCubeFilter(this, internalCondition)) {
        return new LogicalCopperLevelCondition("OR", this, condition);
      } else {
        throw new UserErrorException(
            "Writing this type of OR conditions is not allowed."
                + " Defining an OR condition can only be done between sub-conditions containing no"
                + " AND clause and affecting the same levels."
                + " Received "
                + this.getRestrictedLevelsDescription().toString()
                + ", and "
                + internalCondition.getRestrictedLevelsDescription().toString()
                + " as affected levels for each sub-condition.");
      }
    } else {
      throw new IllegalArgumentException(
          "Received an unexpected type of condition : Received "
              + condition.getClass().getSimpleName()
              + " which does not extend ACopperLevelCondition.");
    }
  }

  /**
   * Combines the current level condition to another level condition using an AND connector.
   *
   * @param condition The level condition (the one passed in argument) that will be combined to the
   *     current condition (the one that called this method) in an AND expression.
   * @return Cube filter where sub-conditions are combined in an AND expression.
   */
  @Override
  default CopperLevelCondition and(CopperLevelCondition condition) {
    // AND has no restriction. The argument is not type-checked here, and the result still has to
    // pass isPureDisjunction if it is later combined with OR.
    return new LogicalCopperLevelCondition("AND", this, condition);
  }

  /**
   * Gets the level names that are affected by this condition's filtering.
   *
   * @return The set of level names that are used in this condition.
   */
  Set<String> getRestrictedLevelsDescription();

  /**
   * Gets whether the condition is only made of OR conditions.
   *
   * @return {@code true} if the condition only relies on OR conditions.
   */
  boolean isPureDisjunction();

  
  /**
   * Tests if two conditions can be combined in an OR connector: both must affect the same levels
   * and be pure disjunctions.
   *
   * @param condition1 Left sub-condition to combine.
   * @param condition2 Right sub-condition to combine.
   * @return {@code true} if {@code condition1} can be combined with {@code condition2} with an OR
   *     connector, {@code false} in all other cases.
   */
  static boolean isOrConditionSupportedByCubeFilter(final IInternalCopperLevelCondition condition1,
      final IInternalCopperLevelCondition condition2) {
    // We check if both sub-conditions affect the same levels

    return condition1
        .getRestrictedLevelsDescription()
        .equals(condition2.getRestrictedLevelsDescription())
        &&
        // We check if both sub-conditions are pure disjunctions
        condition1.isPureDisjunction()
        && condition2.isPureDisjunction();
  }
}
