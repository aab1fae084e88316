/*
 * "-" formula operator: subtracts the second of two operands from the first, treating a single
 * null as 0 and returning a double.
 */
package com.ixdaro.activepivot.core.impl.private_.formula.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoException;

import java.util.Collections;
import java.util.List;

/**
 * Minus operator.
 *
 */
public class OperatorMinus extends AOperator {

	@Override
	public List<Object> evaluate(final List<Object> operands) throws IxdaRoException {
		assertRightNumberOfOperands(operands);
		final Number op1 = castToNumber(operands.get(0));
		final Number op2 = castToNumber(operands.get(1));

		// If they are both null, we return null
		if ((op1 == null) && (op2 == null)) {
			return NULL;
		}

		// Else we substract 0 instead of null
		final double v1 = op1 == null ? 0 : op1.doubleValue();
		final double v2 = op2 == null ? 0 : op2.doubleValue();
		return Collections.singletonList(v1 - v2);
	}

	@Override
	public int getNbOfOperands() {
		return 2;
	}

	@Override
	public String description() {
		return "Basic minus operator, 2 operands";
	}

	@Override
	public String key() {
		return "-";
	}
}
