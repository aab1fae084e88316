/*
 * Divides a numerator by a divisor as doubles and accepts two or three operands. When castToNumber
 * gives null for the numerator, the result is NULL. When the divisor is null or zero and a third
 * operand is given, that operand is returned as is. Otherwise the quotient is a double, so
 * dividing by zero gives Infinity or NaN instead of throwing.
 */
package com.ixdaro.activepivot.core.impl.private_.formula.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoException;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Division operator taking a numerator, a divisor and, as an optional third operand, the value to
 * return when the divisor is null or zero.
 */
public class OperatorTernaryDivide extends AOperator {

  @Override
  public List<Object> evaluate(final List<Object> _operands) throws IxdaRoException {
    if (_operands.size() != 2 && _operands.size() != 3) {
      throw new IllegalArgumentException(
          "The \""
              + this.key()
              + "\" operator only supports two or three operands, was "
              + _operands);
    }

    final Number op1 = castToNumber(_operands.get(0));
    if (op1 == null) {
      return NULL;
    }

    final Number op2 = castToNumber(_operands.get(1));
    // With two operands, a zero divisor falls through to the general division below: 6 / 0 gives
    // Infinity and 0 / 0 gives NaN.
    if (op2 == null || op2.doubleValue() == 0) {
      if (_operands.size() == 3) {
        return Arrays.asList(_operands.get(2));
      } else if (op2 == null) {
        // A null divisor cannot be unboxed, so it is replaced by 0d. For example, 6 / null gives
        // Infinity.
        return Collections.singletonList(op1.doubleValue() / 0d);
      }
    }

    return Collections.singletonList(op1.doubleValue() / op2.doubleValue());
  }

  @Override
  public int getNbOfOperands() {
    // The operand count is checked in evaluate instead, which accepts two or three operands.
    return -1;
  }

  @Override
  public String description() {
    return "Divide operator with two or three operands: numerator, divisor [, null division value]";
  }

  @Override
  public String key() {
    return "div";
  }
}
