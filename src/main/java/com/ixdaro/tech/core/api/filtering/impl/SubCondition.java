package com.ixdaro.tech.core.api.filtering.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.core.api.filtering.IAccessor;
import com.ixdaro.tech.core.api.filtering.ICondition;
import com.ixdaro.tech.core.api.filtering.ISubCondition;
import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;
import com.ixdaro.tech.core.internal.log.MessageUtil;
import com.ixdaro.tech.core.internal.log.MessagesComposer;

import java.util.function.Supplier;
import java.util.logging.Logger;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Condition that accesses a sub part of an object using an accessor and then applies a condition on
 * the extracted sub part.
 *
 */
@EqualsAndHashCode
public final class SubCondition implements ISubCondition {

  /**
   * The serial version UID.
   */
  private static final long serialVersionUID = -7449376206760460964L;

  /**
   * The condition logger, used to report errors raised by the accessor during evaluation.
   */
  private static final Logger CONDITION_LOGGER = TechLoggerConstants.CONDITION_LOGGER;

  /**
   * The logger of this class.
   */
  static final Logger logger = MessagesComposer.getLogger(SubCondition.class);

  /**
   * The accessor of the value to which the condition is applied.
   */
  @Getter
  private final IAccessor accessor;

  /**
   * The condition to apply.
   */
  @Getter
  private final ICondition condition;

  /**
   * Default constructor.
   *
   * @param accessor The accessor of the value to which the condition is applied.
   * @param condition The condition to apply.
   */
  public SubCondition(IAccessor accessor, ICondition condition) {
    this.accessor = accessor;
    this.condition = condition;
  }

  /**
   * Constructor that creates a Condition with the given property.
   *
   * @param property The property to access the target objects.
   * @param condition The condition to apply.
   */
  public SubCondition(String property, ICondition condition) {
    this(new SingleAccessor(property), condition);
  }

  @Override
  public boolean evaluate(final Object objectToEval) {
    // A null accessor applies the condition to the input object itself.
    if (this.accessor != null) {
      final Object accessed;
      try {
        accessed = this.accessor.getValue(objectToEval);
      } catch (IxdaRoException ex) {
        // The message is built lazily in a supplier, so formatting happens only if severe logging
        // is enabled.
        final Supplier<String> msg = () -> MessageUtil.formMessage("An error occurred when applying the accessor {0} to the input object {1}.", this.accessor, objectToEval);
        LoggerSwitcher.severe(logger, CONDITION_LOGGER, msg);
        // An accessor failure counts as no match instead of propagating, so filtering continues
        // with the other objects.
        return false;
      }
      // A null accessed value is still passed to the condition, which must handle null itself.
      return this.condition.evaluate(accessed);
    }
    return this.condition.evaluate(objectToEval);
  }

  @Override
  public String toString() {
    return "Sub{" + this.accessor + ", " + this.condition + "}";
  }
}
