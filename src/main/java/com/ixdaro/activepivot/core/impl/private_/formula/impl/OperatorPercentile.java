/*
 * PERCENTILE formula operator: takes a vector and a fraction and returns the vector's quantile at
 * that fraction. evaluate checks the two operands, and quantile dispatches on the vector's
 * component type to the matching IVector quantile method, so the result keeps that primitive type
 * boxed. A null vector gives a one-element list holding null.
 */
package com.ixdaro.activepivot.core.impl.private_.formula.impl;

import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Operator for computing percentiles on vectors.
 *
 */
public class OperatorPercentile extends AOperator {

	@Override
	public String description() {
		return "Percentile operator : first operand is the vector, second operand is the percentile (e.g. 0.95 is the 95th percentile)";
	}

	@Override
	public String key() {
		return "PERCENTILE";
	}

	@Override
	public List<Object> evaluate(List<Object> operands) throws IxdaRoException {
		assertRightNumberOfOperands(operands);

		// The iterator reads the two operands in order; their count has already been checked
		// against getNbOfOperands, which is 2.
		final Iterator<Object> iterator = operands.iterator();
		
		final Object vector = iterator.next();
		final Object quantile = iterator.next();

		if (vector == null) {
			return Collections.singletonList(null);
		}
		// A non-vector first operand throws, with its class named in the message.
		if (!(vector instanceof IVector)) {
			throw new IxdaRoException("PERCENTILE operator expects an IVector as first operand, received " + vector.getClass());
		}
		if (!(quantile instanceof Number)) {
			throw new IxdaRoException("PERCENTILE operator expects a Number as second operand, received " + quantile.getClass());
		}

		// Any Number is accepted as the fraction, so 0.95 asks for the 95th percentile.
		final double quantileFactor =  ((Number) quantile).doubleValue();
		return Collections.singletonList(quantile((IVector) vector, quantileFactor));
	}

	/**
	 * Compute a quantile on a vector.
	 * 
	 * @param vector 		the vector
	 * @param percentile	the percentile value (e.g. 0.95)
	 * @return the percentile value
	 * @throws IxdaRoException if the vector component type is not supported
	 */
	protected Object quantile(final IVector vector, final double percentile) throws IxdaRoException {
		// Only double, float, int and long components are handled; a double vector returns a boxed
		// Double, and an int vector a boxed Integer.
		final int componentType = vector.getComponentType();
		if (componentType == Types.TYPE_DOUBLE) {
			return vector.quantileDouble(percentile);
		}
		if (componentType == Types.TYPE_FLOAT) {
			return vector.quantileFloat(percentile);
		}
		if (componentType == Types.TYPE_INT) {
			return vector.quantileInt(percentile);
		}
		if (componentType == Types.TYPE_LONG) {
			return vector.quantileLong(percentile);
		}
		// Any other component type throws, and the message names the type through Types.toString.
		throw new IxdaRoException("PERCENTILE operator does not support component type " + Types.toString(componentType) + " (vector of type " + vector.getClass() + ")");
	}

	@Override
	public int getNbOfOperands() {
		return 2;
	}
}
