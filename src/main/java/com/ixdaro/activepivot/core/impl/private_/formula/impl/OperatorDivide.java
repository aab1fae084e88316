/*
 * "/" formula operator: divides the first of exactly two operands by the second and returns a
 * double, throwing on a zero or null divisor.
 */
package com.ixdaro.activepivot.core.impl.private_.formula.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoException;

import java.util.Collections;
import java.util.List;

/**
 * Division operator.
 *
 */
public class OperatorDivide extends AOperator {

	@Override
	public List<Object> evaluate(final List<Object> operands) throws IxdaRoException {
		assertRightNumberOfOperands(operands);

		final Number op1 = castToNumber(operands.get(0));
		final Number op2 = castToNumber(operands.get(1));

		// A null numerator is checked first, so null / 0 returns NULL instead of throwing.
		if (op1 == null) {
			return NULL;
		}
		// The test uses doubleValue, so 0, 0.0 and -0.0 all count as zero and throw
		// ArithmeticFormulaException, as does a null divisor.
		if (op2 == null || op2.doubleValue() == 0) {
			throw new ArithmeticFormulaException(
					"Division by 0: Trying to divide " + op1 + " by " + op2 +
					". If this is expected, please use the operator \"div\" instead: it takes a third argument, the value to return in case of division by 0 or null."
					);
		}
		return Collections.singletonList(op1.doubleValue() / op2.doubleValue());
	}

	@Override
	public int getNbOfOperands() {
		return 2;
	}

	@Override
	public String description() {
		return "Basic divide operator, 2 operands";
	}

	@Override
	public String key() {
		return "/";
	}
}
