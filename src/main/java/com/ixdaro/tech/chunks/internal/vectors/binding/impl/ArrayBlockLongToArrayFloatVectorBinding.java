/*
 * Adds, subtracts, copies or combines the long values of a block-backed vector (right) into a
 * plain float-array vector (left), walking from index 0 up to right's size. Each arithmetic and
 * copy method reads right's block and position, falls back to re-reading them through the volatile
 * getters until ABlockVector.validateBlock passes, and converts the position into a block offset.
 * Block slot offset + i then feeds left slot i. Only applyAsFloat accepts an operator: it tries
 * one plain read and defers to slowApplyAsFloat on a failed check. The int, long and double apply
 * variants throw UnsupportedOperationException.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayFloatVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayLongVector;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Left must be an ArrayFloatVector and right an IBlockVector holding ArrayLongVector blocks; the
 * casts in each method throw ClassCastException for anything else.
 */
public class ArrayBlockLongToArrayFloatVectorBinding extends AVectorBinding {

	/**
	 * Adds each long of right into left's float slot; float keeps only 24 significant bits, so
	 * 16777217 arrives as 16777216 and larger values lose more.
	 */
	@Override
	public void plus(IVector left, IVector right) {
		final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>)right;
		final ArrayFloatVector lft = (ArrayFloatVector)left;
		final int rghtLen = rght.size();
		// Checked against right's size before the block is touched, so left is checked for every
		// index the loop writes.
		lft.checkIndex(0,  rghtLen);

		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		// If the plain read does not validate, the volatile getters are polled with no limit until
		// they do; the method blocks here for as long as validation keeps failing.
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
		}

		// Offset of right's first element inside the block; right element i lives at this offset
		// plus i.
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

		final float[] lftArray = lft.getUnderlying();

		// Nothing is written when right has size 0.
		for (int i = 0; i < rghtLen; i++) {
			lftArray[i] += rghtBlock.readLong(rghtBlockAddr + i);
		}
	}

	/**
	 * Adds max(0, x) per element: 7 adds 7, -2 adds 0.
	 */
	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>)right;
		final ArrayFloatVector lft = (ArrayFloatVector)left;
		final int rghtLen = rght.size();
		lft.checkIndex(0,  rghtLen);

		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

		final float[] lftArray = lft.getUnderlying();

		for (int i = 0; i < rghtLen; i++) {
			lftArray[i] += Math.max(0L,  rghtBlock.readLong(rghtBlockAddr + i));
		}
	}

	/**
	 * Adds min(0, x) per element: -2 adds -2, 7 adds 0.
	 */
	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>)right;
		final ArrayFloatVector lft = (ArrayFloatVector)left;
		final int rghtLen = rght.size();
		lft.checkIndex(0,  rghtLen);

		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

		final float[] lftArray = lft.getUnderlying();

		for (int i = 0; i < rghtLen; i++) {
			lftArray[i] += Math.min(0L, rghtBlock.readLong(rghtBlockAddr + i));
		}
	}

	/**
	 * Subtracts every right value from the left entry with the same index.
	 */
	@Override
	public void minus(IVector left, IVector right) {
		final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>)right;
		final ArrayFloatVector lft = (ArrayFloatVector)left;
		final int rghtLen = rght.size();
		lft.checkIndex(0,  rghtLen);

		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

		final float[] lftArray = lft.getUnderlying();

		for (int i = 0; i < rghtLen; i++) {
			lftArray[i] -= rghtBlock.readLong(rghtBlockAddr + i);
		}
	}

	/**
	 * Subtracts max(0, x): a right value of 6 lowers left by 6, a value of -6 leaves it as is.
	 */
	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>)right;
		final ArrayFloatVector lft = (ArrayFloatVector)left;
		final int rghtLen = rght.size();
		lft.checkIndex(0,  rghtLen);

		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

		final float[] lftArray = lft.getUnderlying();

		for (int i = 0; i < rghtLen; i++) {
			lftArray[i] -= Math.max(0L, rghtBlock.readLong(rghtBlockAddr + i));
		}
	}

	/**
	 * Subtracts min(0, x), so only negative right values matter and they raise left: -6 adds 6.
	 */
	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>)right;
		final ArrayFloatVector lft = (ArrayFloatVector)left;
		final int rghtLen = rght.size();
		lft.checkIndex(0,  rghtLen);

		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

		final float[] lftArray = lft.getUnderlying();

		for (int i = 0; i < rghtLen; i++) {
			lftArray[i] -= Math.min(0L, rghtBlock.readLong(rghtBlockAddr + i));
		}
	}

	/**
	 * Replaces left entries 0 to size-1 with right's values converted to float; left entries
	 * beyond right's size are left alone.
	 */
	@Override
	public void copyFrom(IVector left, IVector right) {
		final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>)right;
		final ArrayFloatVector lft = (ArrayFloatVector)left;
		final int rghtLen = rght.size();
		lft.checkIndex(0,  rghtLen);

		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

		final float[] lftArray = lft.getUnderlying();

		for (int i = 0; i < rghtLen; i++) {
			lftArray[i] = rghtBlock.readLong(rghtBlockAddr + i);
		}
	}

	@Override
	public boolean equals(IVector left, IVector right) {
		return false;
	}

	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Tries the block and position read once through the plain getters; a failed check sends the
	 * whole call to slowApplyAsFloat, which starts again from the size read.
	 */
	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>)right;
		final ArrayFloatVector lft = (ArrayFloatVector)left;
		final int rghtLen = rght.size();
		lft.checkIndex(0,  rghtLen);

		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();

		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			slowApplyAsFloat(left, right, operator);
			return;
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

		final float[] lftArray = lft.getUnderlying();

		for (int i = 0; i < rghtLen; i++) {
			// left[i] becomes operator(left[i], right value); with (a, b) -> a - b, left 10 and
			// right 3 leave 7.
			applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftArray);
		}
	}

	/**
	 * Retrying variant of applyAsFloat: it keeps polling the volatile getters until block and
	 * position validate, then makes the same single pass.
	 */
	protected void slowApplyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		final IBlockVector<ArrayLongVector> rght = (IBlockVector)right;
		final ArrayFloatVector lft = (ArrayFloatVector)left;
		final int rghtLen = rght.size();
		lft.checkIndex(0,  rghtLen);

		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

		final float[] lftArray = lft.getUnderlying();

		for (int i = 0; i < rghtLen; i++) {
			applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftArray);
		}
	}

	/**
	 * Per-element step used by both float apply paths, pairing left index i with block offset
	 * rghtBlockAddr + i and storing the operator's float result back into left.
	 */
	public static void applyOperation(int i, FloatBinaryOperator operator, ArrayLongVector rghtBlock, final int rghtBlockAddr,
			final float[] lftArray) {
		lftArray[i] = operator.applyAsFloat(lftArray[i], rghtBlock.readLong(rghtBlockAddr + i));
	}
}
