/*
 * Applies element-wise arithmetic, copying and double operators from an ArrayFloatVector on the
 * right to a left vector handled as doubles. Each method converts the left with
 * toRandomAccessVector and casts the result to AVector, then calls checkIndex for the right's
 * length. It then reads and writes doubles by index on that converted vector while reading floats
 * from the right's backing array. Float elements are widened to double before being combined, so
 * results are computed in double precision. Int, long and float operators throw
 * UnsupportedOperationException.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.api.vectors.impl.AVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayFloatVector;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

public class ArrayFloatToDirectDoubleVectorBinding extends AVectorBinding {

	/**
	 * Each float is widened and added to the double at the same index; right 1.5f added to left
	 * 2.0 stores 3.5.
	 */
	@Override
	public void plus(IVector left, IVector right) {
		final ArrayFloatVector rght = (ArrayFloatVector) right;
		final AVector lft = (AVector) left.toRandomAccessVector();
		final int rghtLen = rght.size();
		// Only indices 0 to right.size() - 1 of the converted left are visited, and the check runs
		// before any element is read.
		lft.checkIndex(0, rghtLen);
		final float[] rghtArray = rght.getUnderlying();
		for (int i = 0; i < rghtLen; i++) {
			lft.writeDouble(i, lft.readDouble(i) + rghtArray[i]);
		}
	}

	/**
	 * The clamp Math.max(0f, x) is evaluated in float and only then widened, so right [3, -2] adds
	 * 3.0 and 0.0.
	 */
	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		final ArrayFloatVector rght = (ArrayFloatVector) right;
		final AVector lft = (AVector) left.toRandomAccessVector();
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		final float[] rghtArray = rght.getUnderlying();
		for (int i = 0; i < rghtLen; i++) {
			lft.writeDouble(i, lft.readDouble(i) + Math.max(0f, rghtArray[i]));
		}
	}

	/**
	 * Math.min(0f, x) keeps only non-positive parts: right [3, -2] adds 0.0 and -2.0.
	 */
	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		final ArrayFloatVector rght = (ArrayFloatVector) right;
		final AVector lft = (AVector) left.toRandomAccessVector();
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		final float[] rghtArray = rght.getUnderlying();
		for (int i = 0; i < rghtLen; i++) {
			lft.writeDouble(i, lft.readDouble(i) + Math.min(0f, rghtArray[i]));
		}
	}

	/**
	 * Unlike the buffer-block binding, subtraction is written directly as read minus widened right
	 * element rather than adding a negated value.
	 */
	@Override
	public void minus(IVector left, IVector right) {
		final ArrayFloatVector rght = (ArrayFloatVector) right;
		final AVector lft = (AVector) left.toRandomAccessVector();
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		final float[] rghtArray = rght.getUnderlying();
		for (int i = 0; i < rghtLen; i++) {
			lft.writeDouble(i, lft.readDouble(i) - rghtArray[i]);
		}
	}

	/**
	 * Right [3, -2] subtracts 3.0 and 0.0.
	 */
	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		final ArrayFloatVector rght = (ArrayFloatVector) right;
		final AVector lft = (AVector) left.toRandomAccessVector();
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		final float[] rghtArray = rght.getUnderlying();
		for (int i = 0; i < rghtLen; i++) {
			lft.writeDouble(i, lft.readDouble(i) - Math.max(0f, rghtArray[i]));
		}
	}

	/**
	 * Right [3, -2] subtracts 0.0 and -2.0, which raises the left element by 2.
	 */
	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		final ArrayFloatVector rght = (ArrayFloatVector) right;
		final AVector lft = (AVector) left.toRandomAccessVector();
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		final float[] rghtArray = rght.getUnderlying();
		for (int i = 0; i < rghtLen; i++) {
			lft.writeDouble(i, lft.readDouble(i) - Math.min(0f, rghtArray[i]));
		}
	}

	/**
	 * Widening float to double is exact, so each stored double equals its source float value with
	 * no rounding.
	 */
	@Override
	public void copyFrom(IVector left, IVector right) {
		final ArrayFloatVector rght = (ArrayFloatVector) right;
		final AVector lft = (AVector) left.toRandomAccessVector();
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		final float[] rghtArray = rght.getUnderlying();
		for (int i = 0; i < rghtLen; i++) {
			lft.writeDouble(i, rghtArray[i]);
		}
	}

	@Override
	public boolean equals(IVector left, IVector right) {
		// A float vector and a double vector are always reported as different
		return false;
	}

	/**
	 * Only double operators are accepted here, matching the double reads and writes used on the
	 * left.
	 */
	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Runs the operator on (left double, widened right float) at each index and writes the result
	 * back at that index.
	 */
	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		final ArrayFloatVector rght = (ArrayFloatVector) right;
		final AVector lft = (AVector) left.toRandomAccessVector();
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		
		final float[] rghtArray = rght.getUnderlying();
		for (int i = 0; i < rghtLen; i++) {
			applyOperation(i, operator, rghtArray, lft);
		}
	}

	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Runs the same loop as applyAsDouble, with no validation or retry step of its own.
	 */
	protected void slowApplyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		final ArrayFloatVector rght = (ArrayFloatVector) right;
		final AVector lft = (AVector) left.toRandomAccessVector();
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		
		final float [] rghtArray = rght.getUnderlying();
		for (int i = 0; i < rghtLen; i++) {
			applyOperation(i, operator, rghtArray, lft);
		}
		
	}

	/**
	 * Applies the operator to the i-th element of the vector and the i-th element of the array,
	 * storing the result back into the vector.
	 */
	public static void applyOperation(int i, DoubleBinaryOperator operator, 
			final float[] rghtArray, IVector lft) {
		// rghtArray[i] is widened to double when passed as the operator's second argument, and the
		// left value is the first argument.
		lft.writeDouble(i, operator.applyAsDouble(lft.readDouble(i), rghtArray[i]));
	}
}
