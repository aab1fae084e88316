/*
 * SQRT formula operator: takes one Number operand and returns its square root as a double, or null
 * for a null operand.
 */
package com.ixdaro.activepivot.core.impl.private_.formula.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoException;

import java.util.Collections;
import java.util.List;

/**
 * Square root operator.
 *
 */
public class OperatorSquareRoot extends AOperator {

	@Override
	public String description() {
		return "Square root operator : the operand is a positive scalar number, there is only one operand";
	}


	@Override
	public String key() {
	    return "SQRT";
	}

	@Override
	public List<Object> evaluate(final List<Object> operands) throws IxdaRoException {
		// The operand count is checked against getNbOfOperands, which is 1.
		assertRightNumberOfOperands(operands);
		final Object value = operands.get(0);
		final double result;
		if (value == null) {
			return Collections.singletonList(null);
		}
		if (value instanceof Number) {
			final double numberValue = ((Number) value).doubleValue();
			// Negative values throw instead of giving NaN; -0.0 is not below 0 and gives -0.0, and
			// NaN passes through as NaN.
			if (numberValue < 0) {
				throw new IxdaRoException("SQRT operator expects a positive number operand, received " + value);
			}
			result = Math.sqrt(numberValue);
		} else {
			// Non-numeric operands such as Strings are rejected with their class in the message.
			throw new IxdaRoException("SQRT operator expects a number operand, received " + value.getClass());
		}
		return Collections.singletonList(result);
	}

	@Override
	public int getNbOfOperands() {
		return 1;
	}

}
