/*
 * Combines an int-valued vector into an array-backed int vector in place, and compares the two.
 * Every operation acquires a fence, views right as a random-access AVector, and casts left to
 * ArrayIntegerVector. It then index-checks left for the right length and works directly on left's
 * int array using readInt values. A non-null fence is released in finally, which also covers early
 * returns from equals. All arithmetic is plain int arithmetic, so results wrap on overflow rather
 * than failing.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.api.vectors.impl.AVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayIntegerVector;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/** Binding that applies integer values of a vector onto an array-backed integer vector. */
public class DirectIntegerToArrayIntegerVectorBinding extends AVectorBinding {

	/**
	 * Sums wrap silently: Integer.MAX_VALUE plus 1 stores Integer.MIN_VALUE. An empty right vector
	 * changes nothing.
	 */
	@Override
	public void plus(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			// These casts throw ClassCastException unless right converts to an AVector and left is
			// an ArrayIntegerVector.
			AVector rght = (AVector) right.toRandomAccessVector();
			ArrayIntegerVector lft = (ArrayIntegerVector) left;
			final int rghtLen = rght.size();

			// The index check covers the range the loop writes and runs before left's raw array is
			// touched.
			lft.checkIndex(0, rghtLen);
			int[] lftArray = lft.getUnderlying();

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
	 * Math.max(0, v) drops negative right values: 4 takes 10 to 14, and -4 leaves 10 unchanged.
	 */
	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			AVector rght = (AVector) right.toRandomAccessVector();
			ArrayIntegerVector lft = (ArrayIntegerVector) left;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);
			int[] lftArray = lft.getUnderlying();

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
	 * Math.min(0, v) keeps only negative right values: -4 takes 10 to 6, and 4 contributes 0.
	 */
	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			AVector rght = (AVector) right.toRandomAccessVector();
			ArrayIntegerVector lft = (ArrayIntegerVector) left;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);
			int[] lftArray = lft.getUnderlying();

			for (int i = 0; i < rghtLen; i++) {
				lftArray[i] += Math.min(0, rght.readInt(i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Differences wrap as well: Integer.MIN_VALUE minus 1 stores Integer.MAX_VALUE.
	 */
	@Override
	public void minus(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			AVector rght = (AVector) right.toRandomAccessVector();
			ArrayIntegerVector lft = (ArrayIntegerVector) left;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);
			int[] lftArray = lft.getUnderlying();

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
	 * Only positive right values are subtracted: 4 takes 10 to 6, and -4 leaves it at 10.
	 */
	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			AVector rght = (AVector) right.toRandomAccessVector();
			ArrayIntegerVector lft = (ArrayIntegerVector) left;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);
			int[] lftArray = lft.getUnderlying();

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
	 * Subtracting a negative right value adds its magnitude: 10 minus -4 gives 14. Positive values
	 * contribute 0.
	 */
	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			AVector rght = (AVector) right.toRandomAccessVector();
			ArrayIntegerVector lft = (ArrayIntegerVector) left;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);
			int[] lftArray = lft.getUnderlying();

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
	 * Overwrites the first right.size() slots with the right values. Later slots of left keep
	 * their old contents.
	 */
	@Override
	public void copyFrom(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			AVector rght = (AVector) right.toRandomAccessVector();
			ArrayIntegerVector lft = (ArrayIntegerVector) left;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);
			int[] lftArray = lft.getUnderlying();

			for (int i = 0; i < rghtLen; i++) {
				lftArray[i] = rght.readInt(i);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Returns true only when the sizes match and every slot holds the same int. It returns false
	 * at the first mismatch, and the finally block still releases the fence on that early return.
	 */
	@Override
	public boolean equals(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			// Sizes are compared before any conversion or cast, so vectors of different lengths
			// give false even when left is not an ArrayIntegerVector. Two empty vectors of
			// matching type pass the loop trivially and compare equal.
			if (right.size() != left.size()) {
				return false;
			}
			AVector rght = (AVector) right.toRandomAccessVector();
			ArrayIntegerVector lft = (ArrayIntegerVector) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			int[] lftArray = lft.getUnderlying();

			for (int i = 0; i < rghtLen; i++) {
				int rghtValue = rght.readInt(i);
				if (rghtValue != lftArray[i]) {
					return false;
				}
			}
			return true;
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * The operator receives the current left value first and the right value second, and its
	 * result replaces the left slot. With (a, b) -> Math.max(a, b), a left value of 3 and a right
	 * value of 7 store 7.
	 */
	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		Object fence = acquireFence();
		try {
			AVector rght = (AVector) right.toRandomAccessVector();
			ArrayIntegerVector lft = (ArrayIntegerVector) left;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);
			int[] lftArray = lft.getUnderlying();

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
	 * Only the int operator form is supported here; the long, double and float forms throw
	 * UnsupportedOperationException naming the runtime class.
	 */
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

	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Variant of {@link #applyAsInt(IVector, IVector, IntBinaryOperator)} performing the same
	 * element-wise operation.
	 */
	protected void slowApplyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		Object fence = acquireFence();
		try {
			AVector rght = (AVector) right.toRandomAccessVector();
			ArrayIntegerVector lft = (ArrayIntegerVector) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			int[] lftArray = lft.getUnderlying();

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
	 * ArrayIndexOutOfBoundsException, so the index check must come first.
	 */
	public static void applyOperation(
			int i, IntBinaryOperator operator, IVector rght, int[] lftArray) {
		lftArray[i] = operator.applyAsInt(lftArray[i], rght.readInt(i));
	}
}
