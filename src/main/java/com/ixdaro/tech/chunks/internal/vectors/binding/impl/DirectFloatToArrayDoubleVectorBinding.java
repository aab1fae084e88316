/*
 * Adds, subtracts or copies the values of a vector read as floats into an array-backed double
 * vector, writing straight into the left vector's backing double array. Each operation follows the
 * same path: acquire a fence, take the right vector's random-access form, check the left vector
 * against the right's length, then loop over the right's indices, widening each float to double.
 * The fence is released in a finally block whenever it is non-null. The left vector changes in
 * place and the right is only read. Int, long and float operators are refused with
 * UnsupportedOperationException.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.api.vectors.impl.AVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayDoubleVector;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

public class DirectFloatToArrayDoubleVectorBinding extends AVectorBinding {
	
	@Override
	public void plus(IVector left, IVector right) {
		// acquireFence may return null, so the finally block releases only a non-null fence;
		// releasing in finally keeps acquire and release paired even when a cast, the index check
		// or a read throws.
		Object fence = this.acquireFence();
		try {
			final AVector rght = (AVector)right.toRandomAccessVector();
			// A left vector that is not an ArrayDoubleVector fails here with ClassCastException,
			// before anything is written.
			final ArrayDoubleVector lft = (ArrayDoubleVector)left;
			final int rghtLen = rght.size();
			// trick to be sure that everything is fine
			lft.checkIndex(0, rghtLen);
			// Writes go to the raw array, so the length check must come first. Left elements at
			// index rghtLen and beyond are untouched, and an empty right vector changes nothing.
			double[] lftArray = (double[])lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				// Widening float to double is exact but keeps the float's rounding: 0.1f adds
				// 0.10000000149011612, not 0.1.
				lftArray[i] += (double)rght.readFloat(i);
			}
		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}
	
	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		Object fence = this.acquireFence();
		try {
			final AVector rght = (AVector)right.toRandomAccessVector();
			final ArrayDoubleVector lft = (ArrayDoubleVector)left;
			final int rghtLen = rght.size();
			// trick to be sure that everything is fine
			lft.checkIndex(0, rghtLen);
			double[] lftArray = (double[])lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				// Negative right values are clamped to zero, so right {-2.5, 3} adds {0, 3}; a NaN
				// passes through Math.max and makes the element NaN.
				lftArray[i] += (double)Math.max(0.0F, rght.readFloat(i));
			}
		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		Object fence = this.acquireFence();
		try {
			final AVector rght = (AVector)right.toRandomAccessVector();
			final ArrayDoubleVector lft = (ArrayDoubleVector)left;
			final int rghtLen = rght.size();
			// trick to be sure that everything is fine
			lft.checkIndex(0, rghtLen);
			double[] lftArray = (double[])lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				// Only the non-positive part is added: right {-2.5, 3} adds {-2.5, 0}.
				lftArray[i] += (double)Math.min(0.0F, rght.readFloat(i));
			}
		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	@Override
	public void minus(IVector left, IVector right) {
		Object fence = this.acquireFence();
		try {
			final AVector rght = (AVector)right.toRandomAccessVector();
			final ArrayDoubleVector lft = (ArrayDoubleVector)left;
			final int rghtLen = rght.size();
			// trick to be sure that everything is fine
			lft.checkIndex(0, rghtLen);
			double[] lftArray = (double[])lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				lftArray[i] -= (double)rght.readFloat(i);
			}
		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}
	
	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		Object fence = this.acquireFence();
		try {
			final AVector rght = (AVector)right.toRandomAccessVector();
			final ArrayDoubleVector lft = (ArrayDoubleVector)left;
			final int rghtLen = rght.size();
			// trick to be sure that everything is fine
			lft.checkIndex(0, rghtLen);
			double[] lftArray = (double[])lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				// Right {-2.5, 3} subtracts {0, 3}, so left {10, 10} becomes {10, 7}.
				lftArray[i] -= (double)Math.max(0.0F, rght.readFloat(i));
			}
		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		Object fence = this.acquireFence();
		try {
			final AVector rght = (AVector)right.toRandomAccessVector();
			final ArrayDoubleVector lft = (ArrayDoubleVector)left;
			final int rghtLen = rght.size();
			// trick to be sure that everything is fine
			lft.checkIndex(0, rghtLen);
			double[] lftArray = (double[])lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				// Subtracting min(0, x) raises an element by the size of a negative value: left
				// {10, 10} with right {-2.5, 3} becomes {12.5, 10}.
				lftArray[i] -= (double)Math.min(0.0F, rght.readFloat(i));
			}
		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	@Override
	public void copyFrom(IVector left, IVector right) {
		Object fence = this.acquireFence();
		try {
			final AVector rght = (AVector)right.toRandomAccessVector();
			final ArrayDoubleVector lft = (ArrayDoubleVector)left;
			final int rghtLen = rght.size();
			// trick to be sure that everything is fine
			lft.checkIndex(0, rghtLen);
			double[] lftArray = (double[])lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				// Overwrites only the first rghtLen elements; a longer left vector keeps its tail.
				lftArray[i] = (double)rght.readFloat(i);
			}
		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	@Override
	public boolean equals(IVector left, IVector right) {
		return false;
	}

	/**
	 * Of the four operator methods, only applyAsDouble does work for this pairing; the int, long
	 * and float variants throw.
	 */
	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class "+this.getClass().getName());
	}

	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class "+this.getClass().getName());
	}

	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		Object fence = this.acquireFence();
		try {
			final AVector rght = (AVector)right.toRandomAccessVector();
			final ArrayDoubleVector lft = (ArrayDoubleVector)left;
			final int rghtLen = rght.size();
			// trick to be sure that everything is fine
			lft.checkIndex(0, rghtLen);
			final double[] lftArray = (double[])lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				// The operator sees the current left double and the widened right float: with (a,
				// b) -> a * b, left 2.0 and right 1.5f store 3.0.
				applyOperation(i, operator, rght, lftArray);
			}
		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}
	
	/**
	 * Updates one slot in place and does no bounds check of its own; the callers in this class
	 * check the left length before the loop.
	 */
	public static void applyOperation(int i,
									  DoubleBinaryOperator operator,
									  IVector rght, 
									  double[] lftArray) {
		lftArray[i] = operator.applyAsDouble(lftArray[i], (double)rght.readFloat(i));
	}
	
	/**
	 * Runs the same fence, length check and per-element applyOperation loop as applyAsDouble.
	 */
	protected void slowApplyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		Object fence = this.acquireFence();
		try {
			final AVector rght = (AVector)right.toRandomAccessVector();
			final ArrayDoubleVector lft = (ArrayDoubleVector)left;
			final int rghtLen = rght.size();
			// trick to be sure that everything is fine
			lft.checkIndex(0, rghtLen);
			final double[] lftArray = (double[])lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				applyOperation(i, operator, rght, lftArray);
			}
		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class "+this.getClass().getName());
	}

}
