package com.ixdaro.tech.core.api.filtering.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.core.api.filtering.IAccessor;
import com.ixdaro.tech.core.api.filtering.ICondition;
import com.ixdaro.tech.core.api.filtering.ISubCondition;
import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.logging.common.internal.LoggerSwitcher;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Condition that wraps a sub-condition and an accessor to apply this condition to an input object.
 *
 * <p>The given accessor is used to navigate through the hierarchy of input objects to define which
 * sub-object embedded in an object must be used to evaluate the inner condition.
 */
@Getter
@EqualsAndHashCode
public final class SubCondition implements ISubCondition {

  /** The serial version UID. */
  private static final long serialVersionUID = 60200L;

  /** The logger. */
  private static final Logger LOGGER =
      LoggerSwitcher.select(
          TechLoggerConstants.CONDITION_LOGGER, LoggerFactory.getLogger(SubCondition.class));

  /** Accessor to navigate through properties hierarchy. */
  private final IAccessor accessor;

  /** The condition to evaluate. */
  private final ICondition condition;

  /**
   * Constructor with accessor and inner condition.
   *
   * @param accessor Accessor to retrieve the object to use to evaluate the condition
   * @param condition The condition to evaluate with the element retrieved by the accessor
   */
  public SubCondition(final IAccessor accessor, final ICondition condition) {
    // The accessor may be null. evaluate then applies the condition to the input object itself.
    this.accessor = accessor;
    this.condition = condition;
  }

  /**
   * Constructor with property name and inner condition.
   *
   * @param propertyName Path to the property to access from input object
   * @param condition The condition to evaluate with the element retrieved from the input object
   */
  public SubCondition(final String propertyName, final ICondition condition) {
    // A property name always produces a non-null accessor, so this path never takes the
    // direct-evaluation branch.
    this(new SingleAccessor(propertyName), condition);
  }

  @Override
  public boolean evaluate(final Object target) {

    // A null accessor means the condition is applied to the target unchanged.
    if (this.accessor != null) {
      final Object accessorResult;
      try {
        // The accessor's result may itself be null. It is passed to the inner condition as is, so
        // that condition must handle null.
        accessorResult = this.accessor.getValue(target);
      } catch (final IxdaRoException e) {
        // A failing accessor is logged at error level with the accessor and target, and is not
        // rethrown.
        LOGGER
            .atError()
            .setCause(e)
            .log(
                "An error occurred when applying the accessor {} to the input object {}.",
                accessor,
                target);
        // Failure to reach the sub-object counts as a non-match. Under a NotCondition it therefore
        // turns into true.
        return false;
      }
      // Evaluate the sub-condition on the retrieved object
      return this.condition.evaluate(accessorResult);
    }

    // No accessor defined, directly evaluate the sub-condition on the input object
    return this.condition.evaluate(target);
  }

  @Override
  public String toString() {
    // Both parts go through string concatenation, so a null accessor prints as "null" here.
    return "Sub{" + this.accessor + ", " + this.condition + "}";
  }
}
