/*
 * Applies element-wise arithmetic from an int array vector onto a run of slots in a float array
 * block reached through a block vector. Each operation checks the left range against the right
 * length, settles on a block and position pair that validateBlock accepts, and converts the
 * position into an in-block offset. It then updates slot offset+i for each right index i, in order
 * from 0. Accumulating variants go through addFloat, copyFrom replaces slots through writeFloat,
 * and applyAsFloat runs a caller-supplied operator per slot through applyOperation, with a
 * retrying slow path. The int, long and double apply forms throw UnsupportedOperationException.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import static com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector.getBlockPosition;
import static com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector.validateBlock;
import static java.lang.Math.max;
import static java.lang.Math.min;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayFloatVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayIntegerVector;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Implementation of operations between a block vector of {@link ArrayFloatVector} and an
 * {@link ArrayIntegerVector}. When the block and position read from the block vector do not
 * match, they are read again with volatile reads until they do.
 *
 * @see ArrayIntegerVector
 */
public class ArrayIntegerToArrayBlockFloatVectorBinding
		extends AVectorBinding {

	@Override
	public void plus(IVector left, IVector right) {
		// A wrong pairing of vector kinds surfaces as ClassCastException. The left cast is
		// unchecked because of generics, so a mismatched element type is caught only where
		// getBlock's result is stored as an ArrayFloatVector.
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;
		final int rghtLen = rght.size();
		// Covers indices 0 to the right length, the same span the loop writes, and runs before the
		// block is read.
		lft.checkIndex(0, rghtLen);
		// Block and position are fetched by two independent plain reads that a concurrent change
		// can split. If validateBlock rejects the pair, both are re-read with volatile reads, with
		// no retry limit, until the pair matches.
		ArrayFloatVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!validateBlock(lftBlock, lftPosition));
		}

		final int[] rghtArray = rght.getUnderlying();
		// Derived only after validation, so the offset always matches the block reference held in
		// lftBlock.
		final int lftBlockAddr = getBlockPosition(lftPosition);
		// An empty right vector leaves the block untouched, though the check and lookup above
		// still run.
		for (int i = 0; i < rghtLen; i++) {
			lftBlock.addFloat(lftBlockAddr + i, rghtArray[i]);
		}
	}

	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayFloatVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!validateBlock(lftBlock, lftPosition));
		}

		final int[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			// Negatives are clamped to 0 before adding: [5, -4] adds 5 and 0.
			lftBlock.addFloat(lftBlockAddr + i, max(0, rghtArray[i]));
		}
	}

	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayFloatVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!validateBlock(lftBlock, lftPosition));
		}

		final int[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			// Positives are clamped to 0 before adding: [5, -4] adds 0 and -4.
			lftBlock.addFloat(lftBlockAddr + i, min(0, rghtArray[i]));
		}
	}

	@Override
	public void minus(IVector left, IVector right) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayFloatVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!validateBlock(lftBlock, lftPosition));
		}

		final int[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			// The int is negated before addFloat sees it, so Integer.MIN_VALUE stays negative and
			// is added as-is; other values are subtracted.
			lftBlock.addFloat(lftBlockAddr + i, -rghtArray[i]);
		}
	}

	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayFloatVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!validateBlock(lftBlock, lftPosition));
		}

		final int[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			// Subtracts the positive part only: [5, -4] adds -5 and 0.
			lftBlock.addFloat(lftBlockAddr + i, -max(0, rghtArray[i]));
		}
	}

	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayFloatVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!validateBlock(lftBlock, lftPosition));
		}

		final int[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			// The negated negative part becomes an increment: [5, -4] adds 0 and 4.
			lftBlock.addFloat(lftBlockAddr + i, -min(0, rghtArray[i]));
		}
	}

	@Override
	public void copyFrom(IVector left, IVector right) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayFloatVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!validateBlock(lftBlock, lftPosition));
		}

		final int[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			// Overwrites, rather than accumulates into, slots offset to offset+rghtLen-1.
			lftBlock.writeFloat(lftBlockAddr + i, rghtArray[i]);
		}
	}

	@Override
	public boolean equals(IVector left, IVector right) {
		return false;
	}

	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayFloatVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		// A rejected first read diverts the whole call to slowApplyAsFloat instead of retrying
		// here.
		if (!validateBlock(lftBlock, lftPosition)) {
			slowApplyAsFloat(left, right, operator);
			return;
		}
		final int[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			applyOperation(i, operator, rghtArray, lftBlock, lftBlockAddr);
		}
	}

	/**
	 * Starts over from the raw vectors, with casts, range check and plain reads, then loops on
	 * volatile reads until the pair validates, and applies the operator to each slot.
	 */
	protected void slowApplyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayFloatVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!validateBlock(lftBlock, lftPosition));
		}

		final int[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			applyOperation(i, operator, rghtArray, lftBlock, lftBlockAddr);
		}
	}

	/**
	 * Reads slot offset+i, gives it to the operator as the first argument with the right int as
	 * the second, and stores the result in that same slot. For example, with (a, b) -> a + b, slot
	 * value 0.5 and right value 2, it stores 2.5. No bounds are checked here; the caller's
	 * checkIndex must already cover i.
	 */
	public static void applyOperation(int i,
									  FloatBinaryOperator operator,
									  int[] rghtArray,
									  ArrayFloatVector lftBlock,
									  int lftBlockAddr) {
		lftBlock.writeFloat(
			lftBlockAddr + i,
			operator.applyAsFloat(lftBlock.readFloat(lftBlockAddr + i), rghtArray[i])
		);
	}

}
