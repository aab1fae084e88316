/*
 * CONCAT formula operator: joins the text of every operand, in order, into one String.
 */
package com.ixdaro.activepivot.core.impl.private_.formula.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoException;

import java.util.Collections;
import java.util.List;

/**
 * Concatenation operator.
 *
 */
public class OperatorConcatenation extends AOperator {

	@Override
	public List<Object> evaluate(final List<Object> operands) throws IxdaRoException {
	    final StringBuilder result = new StringBuilder();

		for (final Object operand : operands) {
            // String.valueOf turns null into "null", so [1, null, "x"] gives "1nullx"; an empty
            // operand list gives "".
            result.append(String.valueOf(operand));
        }

        return Collections.singletonList(result.toString());
	}

	@Override
	public int getNbOfOperands() {
		return -1;
	}

	@Override
	public String description() {
		return "Basic concatenation operator, multiple operands";
	}

	@Override
	public String key() {
		return "CONCAT";
	}

}
