/*
 * Adds, subtracts, copies or combines the long values of a block-backed vector (right) into a
 * plain double-array vector (left), element by element from index 0. Each arithmetic and copy
 * method first takes right's block and position, re-reading them through the volatile getters
 * until ABlockVector.validateBlock accepts the pair. It then turns the position into a block
 * offset with getBlockPosition and walks right's size, reading block slot offset + i into left
 * slot i. applyAsDouble tries one plain read and hands off to slowApplyAsDouble when validation
 * fails; both share applyOperation for the per-element step.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayDoubleVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayLongVector;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Left must be an ArrayDoubleVector and right an IBlockVector over ArrayLongVector blocks; any
 * other pairing fails with ClassCastException at the first cast.
 */
public class ArrayBlockLongToArrayDoubleVectorBinding extends AVectorBinding {

	/**
	 * Adds each long of right to the matching double of left; a long beyond 2^53 in magnitude can
	 * round when converted, e.g. 9007199254740993 is added as 9007199254740992.
	 */
	@Override
	public void plus(IVector left, IVector right) {
		final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>)right;
		final ArrayDoubleVector lft = (ArrayDoubleVector)left;
		final int rghtLen = rght.size();
		// Runs on left before anything is read or written, with right's size as the length, so the
		// check covers the range the loop below writes.
		lft.checkIndex(0,  rghtLen);

		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		// The plain read is used only if validateBlock accepts it; otherwise both values are
		// re-read through the volatile getters in a loop whose only exit is a passing check, so
		// the call spins for as long as validation fails.
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
		}

		// Converts the long position into the int offset of this vector's first element inside the
		// block; element i of right is read at offset + i.
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

		final double[] lftArray = lft.getUnderlying();

		// A right side of size 0 leaves left untouched.
		for (int i = 0; i < rghtLen; i++) {
			lftArray[i] += rghtBlock.readLong(rghtBlockAddr + i);
		}
	}

	/**
	 * Adds only the positive part of each right value, max(0, x): -3 adds 0 and 5 adds 5.
	 */
	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>)right;
		final ArrayDoubleVector lft = (ArrayDoubleVector)left;
		final int rghtLen = rght.size();
		lft.checkIndex(0,  rghtLen);

		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

		final double[] lftArray = lft.getUnderlying();

		for (int i = 0; i < rghtLen; i++) {
			lftArray[i] += Math.max(0L,  rghtBlock.readLong(rghtBlockAddr + i));
		}
	}

	/**
	 * Adds only the negative part, min(0, x): -3 adds -3 and 5 adds 0.
	 */
	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>)right;
		final ArrayDoubleVector lft = (ArrayDoubleVector)left;
		final int rghtLen = rght.size();
		lft.checkIndex(0,  rghtLen);

		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

		final double[] lftArray = lft.getUnderlying();

		for (int i = 0; i < rghtLen; i++) {
			lftArray[i] += Math.min(0L, rghtBlock.readLong(rghtBlockAddr + i));
		}
	}

	/**
	 * Subtracts each right value from the left entry at the same index.
	 */
	@Override
	public void minus(IVector left, IVector right) {
		final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>)right;
		final ArrayDoubleVector lft = (ArrayDoubleVector)left;
		final int rghtLen = rght.size();
		lft.checkIndex(0,  rghtLen);

		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

		final double[] lftArray = lft.getUnderlying();

		for (int i = 0; i < rghtLen; i++) {
			lftArray[i] -= rghtBlock.readLong(rghtBlockAddr + i);
		}
	}

	/**
	 * Subtracts max(0, x): a right value of 4 lowers left by 4, while -4 leaves it unchanged.
	 */
	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>)right;
		final ArrayDoubleVector lft = (ArrayDoubleVector)left;
		final int rghtLen = rght.size();
		lft.checkIndex(0,  rghtLen);

		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

		final double[] lftArray = lft.getUnderlying();

		for (int i = 0; i < rghtLen; i++) {
			lftArray[i] -= Math.max(0L, rghtBlock.readLong(rghtBlockAddr + i));
		}
	}

	/**
	 * Subtracts min(0, x), so a negative right value raises left: -4 adds 4, while 4 changes
	 * nothing.
	 */
	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>)right;
		final ArrayDoubleVector lft = (ArrayDoubleVector)left;
		final int rghtLen = rght.size();
		lft.checkIndex(0,  rghtLen);

		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

		final double[] lftArray = lft.getUnderlying();

		for (int i = 0; i < rghtLen; i++) {
			lftArray[i] -= Math.min(0L, rghtBlock.readLong(rghtBlockAddr + i));
		}
	}

	/**
	 * Overwrites left entries 0 to size-1 with the right values converted to double; left entries
	 * past right's size keep their old values.
	 */
	@Override
	public void copyFrom(IVector left, IVector right) {
		final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>)right;
		final ArrayDoubleVector lft = (ArrayDoubleVector)left;
		final int rghtLen = rght.size();
		lft.checkIndex(0,  rghtLen);

		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

		final double[] lftArray = lft.getUnderlying();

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

	/**
	 * Fast path: reads block and position once without the volatile getters and, if they fail
	 * validation, starts over in slowApplyAsDouble instead of retrying here.
	 */
	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		final IBlockVector<ArrayLongVector> rght = (IBlockVector)right;
		final ArrayDoubleVector lft = (ArrayDoubleVector)left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();

		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			// slowApplyAsDouble repeats the size read and checkIndex before its own retry loop, so
			// nothing computed here is reused.
			slowApplyAsDouble(left, right, operator);
			return;
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

		final double[] lftArray = lft.getUnderlying();

		for (int i = 0; i < rghtLen; i++) {
			// Each step replaces left[i] with operator(left[i], right value); with (a, b) -> a *
			// b, left 2.5 and right 4 give 10.0.
			applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftArray);
		}
	}

	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Same walk as applyAsDouble, but it spins on the volatile getters until block and position
	 * validate, so it returns normally only after a full pass over the elements.
	 */
	protected void slowApplyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		final IBlockVector<ArrayLongVector> rght = (IBlockVector)right;
		final ArrayDoubleVector lft = (ArrayDoubleVector)left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

		final double[] lftArray = lft.getUnderlying();

		for (int i = 0; i < rghtLen; i++) {
			applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftArray);
		}
	}

	/**
	 * Per-element step shared by both apply paths; left index i and right offset rghtBlockAddr + i
	 * advance together, and the long read is passed as the operator's second argument.
	 */
	public static void applyOperation(int i, DoubleBinaryOperator operator, ArrayLongVector rghtBlock, int rghtBlockAddr,
			final double[] lftArray) {
		lftArray[i] = operator.applyAsDouble(lftArray[i], rghtBlock.readLong(rghtBlockAddr + i));
	}
}
