/*
 * Applies the same element-wise double operations as the block binding, but into a plain
 * ArrayDoubleVector, writing straight into the double[] that getUnderlying returns with no offset
 * and no block validation. Each operation acquires a fence, converts right to random access, casts
 * left, checks left against right's length and loops from index 0 over right's length. It releases
 * a non-null fence in finally. applyAsDouble and slowApplyAsDouble have identical bodies here, and
 * the int, long and float variants throw.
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
 * Supported operations need left to be an ArrayDoubleVector and right to yield an AVector from
 * toRandomAccessVector; anything else fails a cast.
 */
public class DirectDoubleToArrayDoubleVectorBinding extends AVectorBinding {

	@Override
	public void plus(IVector left, IVector right) {
		// A null fence is skipped in finally, so releaseFence only ever sees a value that
		// acquireFence returned.
		final Object fence = acquireFence();
		try {
			final AVector rght = (AVector) right.toRandomAccessVector();
			final ArrayDoubleVector lft = (ArrayDoubleVector) left;
			final int rghtLen = rght.size();
			// Runs before getUnderlying and before any write, bounding the index range the loop
			// uses by right's length.
			lft.checkIndex(0, rghtLen);
			// The loops write into this array directly, bypassing ArrayDoubleVector's own
			// accessors; element i of left is always array slot i.
			final double[] lftArray = lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				double rghtVal = rght.readDouble(i);
				lftArray[i] += rghtVal;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			final AVector rght = (AVector) right.toRandomAccessVector();
			final ArrayDoubleVector lft = (ArrayDoubleVector) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			final double[] lftArray = lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				double rghtVal = rght.readDouble(i);
				// Negative entries count as 0: right {3, -2} adds 3 and 0, and a NaN entry still
				// passes through Math.max.
				lftArray[i] += Math.max(0, rghtVal);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			final AVector rght = (AVector) right.toRandomAccessVector();
			final ArrayDoubleVector lft = (ArrayDoubleVector) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			final double[] lftArray = lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				double rghtVal = rght.readDouble(i);
				// Only entries at or below zero are added: right {3, -2} adds 0 and -2.
				lftArray[i] += Math.min(0, rghtVal);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void minus(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			final AVector rght = (AVector) right.toRandomAccessVector();
			final ArrayDoubleVector lft = (ArrayDoubleVector) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			final double[] lftArray = lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				double rghtVal = rght.readDouble(i);
				// Subtracts in place; left {5} minus right {2} leaves {3}.
				lftArray[i] -= rghtVal;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			final AVector rght = (AVector) right.toRandomAccessVector();
			final ArrayDoubleVector lft = (ArrayDoubleVector) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			final double[] lftArray = lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				double rghtVal = rght.readDouble(i);
				// Only positive entries are subtracted: right 5 subtracts 5, right -3 subtracts
				// 0.0.
				lftArray[i] -= Math.max(0, rghtVal);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			final AVector rght = (AVector) right.toRandomAccessVector();
			final ArrayDoubleVector lft = (ArrayDoubleVector) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			final double[] lftArray = lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				double rghtVal = rght.readDouble(i);
				// Math.min keeps only negative entries, so subtracting them raises left: right -3
				// adds 3, right 5 subtracts 0.0.
				lftArray[i] -= Math.min(0, rghtVal);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}


	@Override
	public void copyFrom(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			final AVector rght = (AVector) right.toRandomAccessVector();
			final ArrayDoubleVector lft = (ArrayDoubleVector) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			final double[] lftArray = lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				// Overwrites the first rghtLen slots; slots past that keep their values.
				lftArray[i] = rght.readDouble(i);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public boolean equals(final IVector left, final IVector right) {
		final Object fence = acquireFence();
		try {
			// Different sizes return false before any cast; finally still releases the fence.
			if (right.size() != left.size()) {
				return false;
			}
			final AVector rght = (AVector) right.toRandomAccessVector();
			final ArrayDoubleVector lft = (ArrayDoubleVector) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			final double[] lftArray = lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				// Bitwise comparison treats every NaN as equal to NaN and keeps 0.0 and -0.0
				// apart.
				if (Double.doubleToLongBits(rght.readDouble(i)) != Double.doubleToLongBits(lftArray[i])) {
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

	// Specific binding method

	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		// Unsupported element types throw without acquiring a fence.
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		final Object fence = acquireFence();
		try {
			final AVector rght = (AVector) right.toRandomAccessVector();
			final ArrayDoubleVector lft = (ArrayDoubleVector) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			final double[] lftArray = lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				// Each slot is read, combined and written back before the next one.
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
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * With no block to validate, there is no slower path to take, so this repeats applyAsDouble
	 * step for step.
	 */
	protected void slowApplyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		final Object fence = acquireFence();
		try {
			final AVector rght = (AVector) right.toRandomAccessVector();
			final ArrayDoubleVector lft = (ArrayDoubleVector) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			final double[] lftArray = lft.getUnderlying();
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
	 * Reads left from lftArray[i] and right from rght at i, and stores operator(left, right) in
	 * lftArray[i]; left is the first argument, so (a, b) -> a * b with 2 and 3 stores 6.
	 */
	public static void applyOperation(final int i,
	                                  final DoubleBinaryOperator operator,
	                                  final IVector rght,
	                                  final double[] lftArray) {
		final double lftVal = lftArray[i];
		final double rghtVal = rght.readDouble(i);
		final double res = operator.applyAsDouble(lftVal, rghtVal);
		lftArray[i] = res;
	}
}
