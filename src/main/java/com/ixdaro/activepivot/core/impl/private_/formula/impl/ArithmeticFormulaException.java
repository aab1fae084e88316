/*
 * Raised by AOperator.castToNumber; ArithmeticFormula's transformation procedure catches it and
 * returns its message as the value.
 */
package com.ixdaro.activepivot.core.impl.private_.formula.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

class ArithmeticFormulaException extends IxdaRoRuntimeException {

    private static final long serialVersionUID = 1L;

    public ArithmeticFormulaException(String message) {
        super(message);
    }

}
