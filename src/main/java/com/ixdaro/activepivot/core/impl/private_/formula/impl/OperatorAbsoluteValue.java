/*
 * ABS formula operator: takes one operand and returns a one-element list with its absolute value
 * as a double, or null for a null operand.
 */
package com.ixdaro.activepivot.core.impl.private_.formula.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoException;

import java.util.Collections;
import java.util.List;

/**
 * Absolute value operator.
 *
 */
public class OperatorAbsoluteValue extends AOperator {

	@Override
	public  String description() {
		return "Absolute value operator : the operand is a scalar number, there is only one operand";
	}


	@Override
	public String key() {
	    return "ABS";
	}

	@Override
	public List<Object> evaluate(final List<Object> operands) throws IxdaRoException {
		// The operand count is checked against getNbOfOperands, which is 1.
		assertRightNumberOfOperands(operands);
		final Object value = operands.get(0);
		final double result;
		// Only Number instances are accepted; a null operand yields a null result.
		if (value == null) {
			return Collections.singletonList(null);
		}
		if (value instanceof Number) {
			// Any Number is widened to double, so an Integer -3 gives 3.0 rather than an Integer.
			final double numberValue = ((Number) value).doubleValue();
			result = Math.abs(numberValue);
		} else {
			// Any other non-null type, a String included, is rejected here with its class named in
			// the message.
			throw new IxdaRoException("ABS operator expects a number operand, received " + value.getClass());
		}
		return Collections.singletonList(result);
	}

	@Override
	public int getNbOfOperands() {
		return 1;
	}

}
