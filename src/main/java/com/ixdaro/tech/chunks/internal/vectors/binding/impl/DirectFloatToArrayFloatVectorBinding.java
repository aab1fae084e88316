/*
 * Applies element-wise updates from a vector read as floats into an array-backed float vector,
 * working directly on the left vector's backing float array with no widening. Every mutating
 * operation acquires a fence, takes the right vector's random-access form, checks the left vector
 * against the right's length, then walks the right's indices. The fence is released in finally
 * when non-null. equals compares sizes first and then bit patterns. Only float operators are
 * supported; the int, long and double variants throw UnsupportedOperationException.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.api.vectors.impl.AVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayFloatVector;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

public class DirectFloatToArrayFloatVectorBinding extends AVectorBinding {
	
	@Override
	public void plus(IVector left, IVector right) {
		// A null fence is allowed; the finally block releases only a fence that was actually
		// returned, including when a cast or check throws.
		Object fence = this.acquireFence();
		try {
			final AVector rght = (AVector)right.toRandomAccessVector();
			final ArrayFloatVector lft = (ArrayFloatVector)left;
			final int rghtLen = rght.size();
			// trick to be sure that everything is fine
			lft.checkIndex(0, rghtLen);
			// The length check above guards these raw writes; elements from rghtLen onward keep
			// their values and an empty right vector leaves left unchanged.
			float[] lftArray = (float[])lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				// Rounding happens in float: adding 1.0f to 16777216f leaves 16777216f, because
				// 16777217 has no float representation.
				lftArray[i] += rght.readFloat(i);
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
			final ArrayFloatVector lft = (ArrayFloatVector)left;
			final int rghtLen = rght.size();
			// trick to be sure that everything is fine
			lft.checkIndex(0, rghtLen);
			float[] lftArray = (float[])lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				// Clamps negatives to zero: right {-2.5, 3} adds {0, 3}. A NaN survives Math.max
				// and turns the element into NaN.
				lftArray[i] += Math.max(0.0F, rght.readFloat(i));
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
			final ArrayFloatVector lft = (ArrayFloatVector)left;
			final int rghtLen = rght.size();
			// trick to be sure that everything is fine
			lft.checkIndex(0, rghtLen);
			float[] lftArray = (float[])lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				// Only non-positive values contribute: right {-2.5, 3} adds {-2.5, 0}.
				lftArray[i] += Math.min(0.0F, rght.readFloat(i));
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
			final ArrayFloatVector lft = (ArrayFloatVector)left;
			final int rghtLen = rght.size();
			// trick to be sure that everything is fine
			lft.checkIndex(0, rghtLen);
			float[] lftArray = (float[])lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				lftArray[i] -= rght.readFloat(i);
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
			final ArrayFloatVector lft = (ArrayFloatVector)left;
			final int rghtLen = rght.size();
			// trick to be sure that everything is fine
			lft.checkIndex(0, rghtLen);
			float[] lftArray = (float[])lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				// Left {10, 10} minus the positive part of {-2.5, 3} becomes {10, 7}.
				lftArray[i] -= Math.max(0.0F, rght.readFloat(i));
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
			final ArrayFloatVector lft = (ArrayFloatVector)left;
			final int rghtLen = rght.size();
			// trick to be sure that everything is fine
			lft.checkIndex(0, rghtLen);
			float[] lftArray = (float[])lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				// Subtracting min(0, x) adds the magnitude of negatives: left {10, 10} with right
				// {-2.5, 3} becomes {12.5, 10}.
				lftArray[i] -= Math.min(0.0F, rght.readFloat(i));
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
			final ArrayFloatVector lft = (ArrayFloatVector)left;
			final int rghtLen = rght.size();
			// trick to be sure that everything is fine
			lft.checkIndex(0, rghtLen);
			float[] lftArray = (float[])lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				// Overwrites the first rghtLen elements only.
				lftArray[i] = rght.readFloat(i);
			}
		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	@Override
	public boolean equals(IVector left, IVector right) {
		Object fence = this.acquireFence();
		try {
			// Unequal sizes return false before converting the right side or reading any element;
			// this also means the length check below sees equal sizes.
			if (right.size() != left.size()) {
				return false;
			}
			final AVector rght = (AVector)right.toRandomAccessVector();
			final ArrayFloatVector lft = (ArrayFloatVector)left;
			final int rghtLen = rght.size();
			// trick to be sure that everything is fine
			lft.checkIndex(0, rghtLen);
			float[] lftArray = (float[])lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				// Comparing bit patterns instead of using == makes NaN equal to NaN and keeps 0.0f
				// (bits 0) distinct from -0.0f (bits 0x80000000).
				if (Float.floatToIntBits(rght.readFloat(i)) != Float.floatToIntBits(lftArray[i])) {
					return false;
				}
			}
			return true;
		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	/**
	 * Only applyAsFloat performs work in this class; the int, long and double operator variants
	 * throw.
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
		throw new UnsupportedOperationException("This method is not implemented for this class "+this.getClass().getName());
	}

	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		Object fence = this.acquireFence();
		try {
			final AVector rght = (AVector)right.toRandomAccessVector();
			final ArrayFloatVector lft = (ArrayFloatVector)left;
			final int rghtLen = rght.size();
			// trick to be sure that everything is fine
			lft.checkIndex(0, rghtLen);
			final float[] lftArray = (float[])lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				// With (a, b) -> a - b, left 5.0f and right 1.5f store 3.5f.
				applyOperation(i, operator, rght, lftArray);
			}
		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}
	
	/**
	 * Reads the left value, combines it with the right's float and writes the result back to the
	 * same slot, with no bounds check of its own.
	 */
	public static void applyOperation(int i,
									  FloatBinaryOperator operator,
									  IVector rght, 
									  float[] lftArray) {
		lftArray[i] = operator.applyAsFloat(lftArray[i], rght.readFloat(i));
	}
	
	/**
	 * Same fence, length check and applyOperation loop as applyAsFloat.
	 */
	protected void slowApplyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		Object fence = this.acquireFence();
		try {
			final AVector rght = (AVector)right.toRandomAccessVector();
			final ArrayFloatVector lft = (ArrayFloatVector)left;
			final int rghtLen = rght.size();
			// trick to be sure that everything is fine
			lft.checkIndex(0, rghtLen);
			final float[] lftArray = (float[])lft.getUnderlying();
			for (int i = 0; i < rghtLen; i++) {
				applyOperation(i, operator, rght, lftArray);
			}
		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

}
