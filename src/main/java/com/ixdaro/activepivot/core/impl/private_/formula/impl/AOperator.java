/*
 * Shared base for formula operators: each is a plugin value whose key gives its text form, and
 * subclasses use these helpers to check operand counts and turn operands into numbers, raising
 * ArithmeticFormulaException when conversion fails.
 */
package com.ixdaro.activepivot.core.impl.private_.formula.impl;

import com.ixdaro.activepivot.core.intf.internal.formula.IOperator;
import com.ixdaro.activepivot.core.intf.internal.postprocessing.IMdxCompilationUtil;
import com.ixdaro.tech.core.api.registry.impl.PluginValue;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public abstract class AOperator extends PluginValue implements IOperator {

  /**
   * A one-element list holding null; Collections.singletonList accepts a null element, unlike
   * List.of.
   */
  protected static final List<Object> NULL = Collections.singletonList(null);

  @Override
  public String toString() {
    return Objects.toString(this.key());
  }

  protected void assertRightNumberOfOperands(final List<Object> operands) {
    // A count of -1 means any number of operands is accepted, so the size check is skipped.
    if (this.getNbOfOperands() == -1) {
      return;
    }
    if (operands.size() != this.getNbOfOperands()) {
      throw new IllegalArgumentException(
          "Operator "
              + this.key()
              + " only supports "
              + this.getNbOfOperands()
              + " operands. "
              + operands
              + " were given.");
    }
  }

  protected static Number castToNumber(final Object operand) {
    // A null operand yields null instead of an exception.
    if (operand == null) {
      return null;
    }

    final Number n = IMdxCompilationUtil.tryConvertToNumber(operand);
    if (n != null) {
      return n;
    }

    // Reached only when tryConvertToNumber returned null for a non-null operand.
    throw cannotConvertException(operand, Number.class);
  }

  protected static ArithmeticFormulaException cannotConvertException(
      final Object operand, final Class<?> targetClass) {
    return new ArithmeticFormulaException(
        String.format(
            "Error(Unexpected type: %s, expected: %s. Value: %s)",
            operand.getClass(), targetClass, operand));
  }

}
