/*
 * Applies element-wise operations of a right vector, read as longs, onto a left ArrayDoubleVector
 * by working directly on the array returned by getUnderlying. Each operation acquires a fence,
 * converts the right vector to a random-access AVector, checks the left index range against the
 * right's length, and then updates lftArray[i] for i from 0 to rghtLen - 1. The fence is released
 * in finally when it is non-null. Each long is widened to double as it is combined, so values
 * beyond 2^53 in magnitude may be rounded; of the apply variants only applyAsDouble is
 * implemented, and the others throw UnsupportedOperationException.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.api.vectors.impl.AVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayDoubleVector;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * {@link IVectorBinding} to apply the operation of a left {@link IVector} of type
 * {@link ArrayDoubleVector} with a right {@link IVector} of type {@link AVector}.
 */
public class DirectLongToArrayDoubleVectorBinding extends AVectorBinding {

	@Override
	public void plus(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			AVector rght = (AVector) right.toRandomAccessVector();
			ArrayDoubleVector lft = (ArrayDoubleVector) left;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			// The backing array is written directly, so index i is element i of the vector with no
			// block offset; elements at rghtLen and beyond are left unchanged.
			double[] lftArray = lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				// The long is widened to double before the add: a right value of 3 added to 1.5
				// gives 4.5.
				lftArray[i] += rght.readLong(i);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			AVector rght = (AVector) right.toRandomAccessVector();
			ArrayDoubleVector lft = (ArrayDoubleVector) left;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			double[] lftArray = lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				// Negative right values contribute 0: -2 leaves the element unchanged, while 2
				// adds 2.0.
				lftArray[i] += Math.max(0, rght.readLong(i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			AVector rght = (AVector) right.toRandomAccessVector();
			ArrayDoubleVector lft = (ArrayDoubleVector) left;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			double[] lftArray = lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				// Only negative right values are added: min(0, 5) = 0 leaves the element, while -5
				// adds -5.0.
				lftArray[i] += Math.min(0, rght.readLong(i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void minus(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			AVector rght = (AVector) right.toRandomAccessVector();
			ArrayDoubleVector lft = (ArrayDoubleVector) left;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			double[] lftArray = lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				lftArray[i] -= rght.readLong(i);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			AVector rght = (AVector) right.toRandomAccessVector();
			ArrayDoubleVector lft = (ArrayDoubleVector) left;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			double[] lftArray = lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				// Positive right values are subtracted; negative ones become 0 and change nothing.
				lftArray[i] -= Math.max(0, rght.readLong(i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			AVector rght = (AVector) right.toRandomAccessVector();
			ArrayDoubleVector lft = (ArrayDoubleVector) left;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			double[] lftArray = lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				// Subtracting min(0, v) raises the element for negative v: -3 subtracts -3, which
				// adds 3.0, while a positive v leaves it unchanged.
				lftArray[i] -= Math.min(0, rght.readLong(i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void copyFrom(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			AVector rght = (AVector) right.toRandomAccessVector();
			ArrayDoubleVector lft = (ArrayDoubleVector) left;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			double[] lftArray = lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				// Overwrites the first rghtLen elements with the right's values widened to double.
				lftArray[i] = rght.readLong(i);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public boolean equals(IVector left, IVector right) {
		return false;
	}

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
		Object fence = acquireFence();
		try {
			AVector rght = (AVector) right.toRandomAccessVector();
			ArrayDoubleVector lft = (ArrayDoubleVector) left;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			double[] lftArray = lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				// Each element is combined by the static applyOperation below, with the current
				// double value as the first operand.
				applyOperation(i, operator, rght, lftArray);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Same loop as applyAsDouble; no block validation is involved because the left is a plain
	 * array.
	 */
	protected void slowApplyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		Object fence = acquireFence();
		try {
			AVector rght = (AVector) right.toRandomAccessVector();
			ArrayDoubleVector lft = (ArrayDoubleVector) left;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			double[] lftArray = lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				applyOperation(i, operator, rght, lftArray);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Passes lftArray[i] as the first operand and the right's long at i, widened to double, as the
	 * second, then stores the result in place; for (a, b) -> a - b with left 2.5 and right 1 it
	 * stores 1.5.
	 */
	public static void applyOperation(int i, DoubleBinaryOperator operator, IVector rght,
			double[] lftArray) {
		lftArray[i] = operator.applyAsDouble(lftArray[i], rght.readLong(i));
	}

}
