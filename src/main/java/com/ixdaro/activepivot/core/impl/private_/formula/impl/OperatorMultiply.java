/*
 * "*" formula operator: multiplies any number of operands as doubles, giving NULL if any operand
 * is null.
 */
package com.ixdaro.activepivot.core.impl.private_.formula.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoException;

import java.util.Collections;
import java.util.List;

/**
 * Multiplication operator.
 *
 */
public class OperatorMultiply extends AOperator {

	@Override
	public List<Object> evaluate(final List<Object> operands) throws IxdaRoException {
		assertRightNumberOfOperands(operands);

		// Starting at 1 makes the product of [2, 3] come out as 6.0.
		double result = 1d;
		for (Object operand : operands) {
			if (operand == null) {
				// A null returns at once, even after earlier operands were multiplied; [2, 3,
				// null] gives NULL.
				return NULL;
			}
			final Number number = castToNumber(operand);

			result *= number.doubleValue();
		}

		return Collections.singletonList(result);
	}

	@Override
	public int getNbOfOperands() {
		return -1;
	}

	@Override
	public String description() {
		return "Basic multiply operator";
	}

	@Override
	public String key() {
		return "*";
	}
}
