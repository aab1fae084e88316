/*
 * Applies element-wise arithmetic from a plain double array vector on the right into a
 * block-backed double vector on the left, which is the one modified. Each method casts right to
 * ArrayDoubleVector and left to an IBlockVector over an ArrayDoubleVector, checks left's index
 * range for right's size, and resolves a left block and position pair that passes
 * ABlockVector.validateBlock. Right values are read straight from the array returned by
 * getUnderlying. Left values are updated in the block at the converted offset plus i, with
 * addDouble for the additive operations and writeDouble for copying and operator application.
 * applyAsDouble and slowApplyAsDouble share the static applyOperation helper.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayDoubleVector;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Right must be an ArrayDoubleVector and left an IBlockVector; other kinds fail the casts with
 * ClassCastException.
 */
public class ArrayDoubleToArrayBlockDoubleVectorBinding extends AVectorBinding {

	@Override
	public void plus(final IVector left, final IVector right) {
		// Each right value is added in place into left's block through addDouble, rather than by
		// reading and writing through the IBlockVector itself.
		final ArrayDoubleVector rght = (ArrayDoubleVector) right;
		final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		// The destination block and position are first read with the plain getters; if
		// validateBlock rejects the pair, both are re-read through the volatile getters until a
		// pair passes, so every write below lands in a block accepted together with its position.
		ArrayDoubleVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		// Right elements are read straight from this array at indices 0 to rghtLen - 1, bypassing
		// the vector's own read methods.
		final double[] rghtArray = rght.getUnderlying();
		// Offset of left's first element in the block; element i sits at lftBlockAddr + i.
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			lftBlock.addDouble(
					lftBlockAddr + i,
					rghtArray[i]
			);
		}
	}

	@Override
	public void plusPositiveValues(final IVector left, final IVector right) {
		// Math.max drops negatives: right 2.5 adds 2.5 and right -1.0 adds 0.0, but a NaN right
		// value passes through Math.max and turns the left element into NaN.
		final ArrayDoubleVector rght = (ArrayDoubleVector) right;
		final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayDoubleVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final double[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			lftBlock.addDouble(
					lftBlockAddr + i,
					Math.max(
							0d,
							rghtArray[i]
					)
			);
		}
	}

	@Override
	public void plusNegativeValues(final IVector left, final IVector right) {
		// Only negative right values are added: right -1.5 adds -1.5, and right 4.0 adds min(0,
		// 4.0) = 0.0.
		final ArrayDoubleVector rght = (ArrayDoubleVector) right;
		final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayDoubleVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final double[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			lftBlock.addDouble(
					lftBlockAddr + i,
					Math.min(
							0d,
							rghtArray[i]
					)
			);
		}

	}

	@Override
	public void minus(final IVector left, final IVector right) {
		// Subtraction is done by adding the negated right value, because the block is updated in
		// place through addDouble.
		final ArrayDoubleVector rght = (ArrayDoubleVector) right;
		final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayDoubleVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final double[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			lftBlock.addDouble(
					lftBlockAddr + i,
					-rghtArray[i]
			);
		}
	}

	@Override
	public void minusPositiveValues(final IVector left, final IVector right) {
		// A right value of 2.5 adds -2.5; a right value of -1.0 adds -max(0, -1.0) = -0.0, and x +
		// -0.0 equals x, so the left element is unchanged.
		final ArrayDoubleVector rght = (ArrayDoubleVector) right;
		final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayDoubleVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final double[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			lftBlock.addDouble(
					lftBlockAddr + i,
					-Math.max(
							0d,
							rghtArray[i]
					)
			);
		}
	}

	@Override
	public void minusNegativeValues(final IVector left, final IVector right) {
		// Removing a negative value raises left: right -1.5 adds 1.5, while right 3.0 adds -min(0,
		// 3.0) = -0.0 and leaves left unchanged.
		final ArrayDoubleVector rght = (ArrayDoubleVector) right;
		final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayDoubleVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final double[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			lftBlock.addDouble(
					lftBlockAddr + i,
					-Math.min(
							0d,
							rghtArray[i]
					)
			);
		}
	}

	@Override
	public void copyFrom(final IVector left, final IVector right) {
		// Uses writeDouble instead of addDouble, so the first rghtLen left elements take right's
		// values whatever they held before.
		final ArrayDoubleVector rght = (ArrayDoubleVector) right;
		final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayDoubleVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final double[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			lftBlock.writeDouble(
					lftBlockAddr + i,
					rghtArray[i]
			);
		}
	}

	@Override
	public boolean equals(final IVector left, final IVector right) {
		// A size mismatch returns false before the casts, so vectors of different sizes compare
		// unequal even when their kinds would not fit this binding.
		if (right.size() != left.size()) {
			return false;
		}

		final ArrayDoubleVector rght = (ArrayDoubleVector) right;
		final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayDoubleVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final double[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		// The bit comparison also treats 0.0 and -0.0 as different, and the loop returns at the
		// first mismatching index.
		for (int i = 0; i < rghtLen; i++) {
			// Use Double#doubleToLongBits to include NaN equality
			if (
					Double.doubleToLongBits(rghtArray[i])
							!= Double.doubleToLongBits(lftBlock.readDouble(lftBlockAddr + i))
			) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Only the double operator variant is supported for this pair; int, long and float operators
	 * raise UnsupportedOperationException.
	 */
	@Override
	public void applyAsInt(final IVector left, final IVector right, final IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsLong(final IVector left, final IVector right, final LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsDouble(final IVector left, final IVector right, final DoubleBinaryOperator operator) {
		final ArrayDoubleVector rght = (ArrayDoubleVector) right;
		final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		// Fast path: block and position are read once with the plain getters, with no retry.
		final ArrayDoubleVector lftBlock = lft.getBlock();
		final long lftPosition = lft.getPosition();
		// On a failed check the whole call restarts in slowApplyAsDouble; no element has been
		// written yet, so each element is still updated once.
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			// fall-back to slower but safer version
			slowApplyAsDouble(left, right, operator);
			return;
		}
		final double[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			applyOperation(i, operator, rghtArray, lftBlock, lftBlockAddr);
		}
	}

	@Override
	public void applyAsFloat(final IVector left, final IVector right, final FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Same update as the fast path of applyAsDouble, but it keeps re-reading through the volatile
	 * getters until the left block and position pass validation.
	 */
	protected void slowApplyAsDouble(final IVector left, final IVector right, final DoubleBinaryOperator operator) {
		final ArrayDoubleVector rght = (ArrayDoubleVector) right;
		final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayDoubleVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final double[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			applyOperation(i, operator, rghtArray, lftBlock, lftBlockAddr);
		}
	}

	/**
	 * A method extracting the operation for reusability.
	 *
	 * @param i			index of the value to be updated at
	 * @param operator	operator to be applied
	 * @param rghtArray	right array the update is taken from
	 * @param lftBlock	left block the update is applied to
	 * @param lftBlockAddr address of the left block
	 */
	public static void applyOperation(
			final int i,
			final DoubleBinaryOperator operator,
			final double[] rghtArray,
			final ArrayDoubleVector lftBlock,
			final int lftBlockAddr
	) {
		// Read and write use the same block slot, lftBlockAddr + i; the operator gets the current
		// left value first and the right value second, so (a, b) -> a - b with left 5.0 and right
		// 2.0 stores 3.0.
		lftBlock.writeDouble(
				lftBlockAddr + i,
				operator.applyAsDouble(
						lftBlock.readDouble(lftBlockAddr + i),
						rghtArray[i]
				)
		);
	}
}
