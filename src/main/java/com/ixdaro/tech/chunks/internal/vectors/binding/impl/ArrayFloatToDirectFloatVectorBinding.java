/*
 * Performs element-wise arithmetic, copying, equality and float-operator work between an
 * ArrayFloatVector on the right and a left vector accessed as floats. Each method converts the
 * left with toRandomAccessVector, casts it to AVector and calls checkIndex for the right's length.
 * It then walks the right's backing array and reads or writes floats at the same index in the
 * converted left. All arithmetic stays in float precision. Int, long and double operators throw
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

/**
 * Binding from {@link ArrayFloatVector} to a random-access float vector.
 *
 */
public class ArrayFloatToDirectFloatVectorBinding extends AVectorBinding {

	/**
	 * Each sum is computed and stored in float, so float precision applies: adding 1e-8f to 1.0f
	 * leaves 1.0f.
	 */
	@Override
	public void plus(IVector left, IVector right) {
		final ArrayFloatVector rght = (ArrayFloatVector) right;
		final AVector lft = (AVector) left.toRandomAccessVector();
		final int rghtLen = rght.size();
		// Indices past the right's length are left untouched, and the check runs before any
		// element is read.
		lft.checkIndex(0, rghtLen);
		final float [] rghtArray = rght.getUnderlying();
		for (int i = 0; i < rghtLen; i++) {
			lft.writeFloat(i, lft.readFloat(i) + rghtArray[i]);
		}
	}

	/**
	 * Negative right elements become 0 via Math.max(0f, x), so right [3, -2] adds 3 and 0; a NaN
	 * element still propagates.
	 */
	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		final ArrayFloatVector rght = (ArrayFloatVector) right;
		final AVector lft = (AVector) left.toRandomAccessVector();
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		final float [] rghtArray = rght.getUnderlying();
		for (int i = 0; i < rghtLen; i++) {
			lft.writeFloat(i, lft.readFloat(i) + Math.max(0f, rghtArray[i]));
		}
	}

	/**
	 * Only non-positive parts are added: right [3, -2] adds 0 and -2.
	 */
	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		final ArrayFloatVector rght = (ArrayFloatVector) right;
		final AVector lft = (AVector) left.toRandomAccessVector();
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		final float [] rghtArray = rght.getUnderlying();
		for (int i = 0; i < rghtLen; i++) {
			lft.writeFloat(i, lft.readFloat(i) + Math.min(0f, rghtArray[i]));
		}
	}

	@Override
	public void minus(IVector left, IVector right) {
		final ArrayFloatVector rght = (ArrayFloatVector) right;
		final AVector lft = (AVector) left.toRandomAccessVector();
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		final float [] rghtArray = rght.getUnderlying();
		for (int i = 0; i < rghtLen; i++) {
			lft.writeFloat(i, lft.readFloat(i) - rghtArray[i]);
		}
	}

	/**
	 * Only positive parts are subtracted: right [3, -2] subtracts 3 and 0.
	 */
	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		final ArrayFloatVector rght = (ArrayFloatVector) right;
		final AVector lft = (AVector) left.toRandomAccessVector();
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		final float [] rghtArray = rght.getUnderlying();
		for (int i = 0; i < rghtLen; i++) {
			lft.writeFloat(i, lft.readFloat(i) - Math.max(0f, rghtArray[i]));
		}
	}

	/**
	 * Only negative parts are subtracted: right [3, -2] subtracts 0 and -2, raising the left
	 * element by 2.
	 */
	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		final ArrayFloatVector rght = (ArrayFloatVector) right;
		final AVector lft = (AVector) left.toRandomAccessVector();
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		final float [] rghtArray = rght.getUnderlying();
		for (int i = 0; i < rghtLen; i++) {
			lft.writeFloat(i, lft.readFloat(i) - Math.min(0f, rghtArray[i]));
		}
	}

	/**
	 * Overwrites instead of accumulating, so the old values in the first right.size() slots are
	 * replaced and later slots keep theirs.
	 */
	@Override
	public void copyFrom(IVector left, IVector right) {
		final ArrayFloatVector rght = (ArrayFloatVector) right;
		final AVector lft = (AVector) left.toRandomAccessVector();
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		final float[] rghtArray = rght.getUnderlying();
		for (int i = 0; i < rghtLen; i++) {
			lft.writeFloat(i, rghtArray[i]);
		}
	}

	/**
	 * Sizes are compared through IVector.size before any cast. Elements are then compared as bit
	 * patterns via Float.floatToIntBits, so NaN equals NaN and 0.0f differs from -0.0f. The first
	 * mismatch returns false.
	 */
	@Override
	public boolean equals(IVector left, IVector right) {
		if (right.size() != left.size()) {
			return false;
		}
		final ArrayFloatVector rght = (ArrayFloatVector) right;
		final AVector lft = (AVector) left.toRandomAccessVector();
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		final float[] rghtArray = rght.getUnderlying();
		for (int i = 0; i < rghtLen; i++) {
			if (Float.floatToIntBits(rghtArray[i]) != Float.floatToIntBits(lft.readFloat(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Only float operators are supported for this pair; the int, long and double variants throw.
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

	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Applies the operator as (left element, right element) at each index and writes the result
	 * back; slowApplyAsFloat runs the identical loop with no validation step.
	 */
	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		final ArrayFloatVector rght = (ArrayFloatVector) right;
		final AVector lft = (AVector) left.toRandomAccessVector();
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		final float [] rghtArray = rght.getUnderlying();
		for (int i = 0; i < rghtLen; i++) {
			applyOperation(i, operator, rghtArray, lft);
		}
	}
	
	protected void slowApplyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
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
	public static void applyOperation(int i, FloatBinaryOperator operator, final float[] rghtArray, IVector lft) {
		// With a subtraction operator, left 5 and right 2, the stored value is 3, so argument
		// order matters.
		lft.writeFloat(i, operator.applyAsFloat(lft.readFloat(i), rghtArray[i]));
	}
}
