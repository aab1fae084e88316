/*
 * Combines an int-valued vector into an array-backed double vector in place, one element at a
 * time. Each operation takes a fence from the AVectorBinding base and converts the right operand
 * to a random-access AVector. It then casts left to ArrayDoubleVector, runs left's index check for
 * the right length, and writes readInt values straight into the array from getUnderlying. Only the
 * first right.size() slots of left are touched. The fence is released in a finally block whenever
 * it is non-null, so a failing cast or index check still releases it.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.api.vectors.impl.AVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayDoubleVector;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/** Binding that applies integer values of a vector onto an array-backed double vector. */
public class DirectIntegerToArrayDoubleVectorBinding extends AVectorBinding {

	/**
	 * Adds each right value to the same slot of left. Every int converts exactly to double, so the
	 * only rounding comes from the sum itself. An empty right vector leaves left unchanged.
	 */
	@Override
	public void plus(IVector left, IVector right) {
		// The fence is acquired before the try block, so the finally block releases only a fence
		// that was actually obtained; a null result means there is nothing to release.
		Object fence = acquireFence();
		try {
			// These casts throw ClassCastException if toRandomAccessVector does not return an
			// AVector or if left is not an ArrayDoubleVector.
			AVector rght = (AVector) right.toRandomAccessVector();
			ArrayDoubleVector lft = (ArrayDoubleVector) left;
			final int rghtLen = rght.size();

			// Runs left's index check with the number of elements the loop will write, before any
			// write goes to the raw array, where the vector's own accessors are bypassed.
			lft.checkIndex(0, rghtLen);
			double[] lftArray = lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				lftArray[i] += rght.readInt(i);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Math.max(0, v) drops negative right values: -3 contributes 0 and 5 contributes 5, so a left
	 * value of 2.0 stays 2.0 or becomes 7.0.
	 */
	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			AVector rght = (AVector) right.toRandomAccessVector();
			ArrayDoubleVector lft = (ArrayDoubleVector) left;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);
			double[] lftArray = lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				lftArray[i] += Math.max(0, rght.readInt(i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Math.min(0, v) keeps only negative right values: -3 takes a left value of 2.0 to -1.0, while
	 * 5 contributes 0 and leaves it at 2.0.
	 */
	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			AVector rght = (AVector) right.toRandomAccessVector();
			ArrayDoubleVector lft = (ArrayDoubleVector) left;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);
			double[] lftArray = lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				lftArray[i] += Math.min(0, rght.readInt(i));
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
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);
			double[] lftArray = lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				lftArray[i] -= rght.readInt(i);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only positive right values, so 4 takes 10.0 to 6.0, while -4 leaves 10.0
	 * unchanged.
	 */
	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			AVector rght = (AVector) right.toRandomAccessVector();
			ArrayDoubleVector lft = (ArrayDoubleVector) left;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);
			double[] lftArray = lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				lftArray[i] -= Math.max(0, rght.readInt(i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracting Math.min(0, v) raises left for negative v: 10.0 minus -4 gives 14.0. A positive
	 * v contributes 0.
	 */
	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			AVector rght = (AVector) right.toRandomAccessVector();
			ArrayDoubleVector lft = (ArrayDoubleVector) left;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);
			double[] lftArray = lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				lftArray[i] -= Math.min(0, rght.readInt(i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Overwrites the first right.size() slots with the right values widened to double. Any later
	 * slots of left keep their old contents.
	 */
	@Override
	public void copyFrom(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			AVector rght = (AVector) right.toRandomAccessVector();
			ArrayDoubleVector lft = (ArrayDoubleVector) left;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);
			double[] lftArray = lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				lftArray[i] = rght.readInt(i);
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

	/**
	 * Of the operator forms, only the double one is supported here; the int, long and float forms
	 * throw UnsupportedOperationException naming the runtime class.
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
	 * The operator receives the current left value first and the right int, widened to double,
	 * second; its result replaces the left slot. With (a, b) -> a * b, a left value of 2.5 and a
	 * right value of 4 give 10.0.
	 */
	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		Object fence = acquireFence();
		try {
			AVector rght = (AVector) right.toRandomAccessVector();
			ArrayDoubleVector lft = (ArrayDoubleVector) left;
			final int rghtLen = rght.size();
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

	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Variant of {@link #applyAsDouble(IVector, IVector, DoubleBinaryOperator)} performing the same
	 * element-wise operation.
	 */
	protected void slowApplyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		Object fence = acquireFence();
		try {
			AVector rght = (AVector) right.toRandomAccessVector();
			ArrayDoubleVector lft = (ArrayDoubleVector) left;
			final int rghtLen = rght.size();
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
	 * Static and unchecked: i must lie within lftArray or the store throws
	 * ArrayIndexOutOfBoundsException, so callers run the index check first.
	 */
	public static void applyOperation(
			int i, DoubleBinaryOperator operator, IVector rght, double[] lftArray) {
		lftArray[i] = operator.applyAsDouble(lftArray[i], rght.readInt(i));
	}
}
