/*
 * "+" formula operator with a variable operand count: it sums the operands that convert to
 * numbers, or concatenates when none of them convert. Null operands are skipped in the numeric
 * pass; an all-null input returns NULL.
 */
package com.ixdaro.activepivot.core.impl.private_.formula.impl;

import com.ixdaro.activepivot.core.intf.internal.postprocessing.IMdxCompilationUtil;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;

import java.util.Collections;
import java.util.List;

/**
 * Addition operator.
 *
 */
public class OperatorAdd extends AOperator {

	@Override
	public List<Object> evaluate(final List<Object> operands) throws IxdaRoException {
		assertRightNumberOfOperands(operands);

		double result = 0;
		boolean allNull = true;
		boolean noneConvertible = true;
		Object notConvertible = null;

		for (final Object operand : operands) {
			if (operand == null) {
				continue;
			}
			allNull = false;
			// Conversion goes through IMdxCompilationUtil.tryConvertToNumber, which returns null
			// for an operand it cannot convert, so that operand is remembered instead of summed.
			final Number number = IMdxCompilationUtil.tryConvertToNumber(operand);

			if (number != null) {
				noneConvertible = false;
				result += number.doubleValue();
			} else {
				// The first non convertible operand is kept for the exception
				if (notConvertible == null) {
					notConvertible = operand;
				}
			}
		}

		// All-null input, including an empty list, gives NULL rather than 0.
		if (allNull) {
			return NULL;
		}
		// A numeric sum is returned only when every non-null operand converted; [1, null, 2.5]
		// gives 3.5. A mix of convertible and non-convertible operands throws on the first
		// non-convertible one.
		if (!noneConvertible) {
			if (notConvertible != null) {
				throw cannotConvertException(notConvertible, Number.class);
			}
			return Collections.singletonList(result);
		}
		// This branch is reached only when no non-null operand converted to a number.
		return Collections.singletonList(evaluateAsStringSum(operands));
	}

	/**
	 * Execute an addition operator on string operands.
	 * 
	 * @param operands The operands of the operator
	 * @return A <b>concatenation</b> of the items.
	 */
	protected String evaluateAsStringSum(final List<Object> operands) {
		final StringBuilder result = new StringBuilder();
		for (final Object operand : operands) {
			// Nulls are appended by StringBuilder as the text "null", so ["a", null, "b"] gives
			// "anullb"; any non-String operand throws.
			if ((operand == null) || (operand instanceof String)) {
				result.append(operand);
			} else {
				throw cannotConvertException(operand, String.class);
			}
		}
		return result.toString();
	}

	@Override
	public int getNbOfOperands() {
		// Returns -1 instead of a fixed count, unlike two-operand operators such as
		// OperatorDivide.
		return -1;
	}

	@Override
	public String description() {
		return "Basic add operator, multiple operands";
	}

	@Override
	public String key() {
		return "+";
	}
}
