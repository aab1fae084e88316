/*
 * Applies element-wise arithmetic between a left vector backed by a plain long array and a right
 * block vector of ints. Every operation first casts both arguments, checks the left range against
 * the right's size, and then reads the right's block and position. It may retry those reads with
 * volatile loads until `ABlockVector.validateBlock` accepts the pair. It then walks the right's
 * elements from the block offset, updating the left's underlying `long[]` in place. Of the
 * operator-driven methods, only `applyAsLong` works: the int, double and float variants throw, and
 * `equals` returns false.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayIntegerVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayLongVector;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Holds no fields. Each method expects left to be an `ArrayLongVector` and right to be an
 * `IBlockVector` of `ArrayIntegerVector`; any other types fail with a `ClassCastException` at the
 * casts.
 */
public class ArrayBlockIntegerToArrayLongVectorBinding extends AVectorBinding {

	@Override
	public void plus(IVector left, IVector right) {
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
		final ArrayLongVector lft = (ArrayLongVector) left;
		final int rghtLen = rght.size();
		// The left range is checked against the right's size before any element is written. The
		// loop below writes `lftArray` from index 0 to `rghtLen - 1`.
		lft.checkIndex(0, rghtLen);

		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		// The plain reads are tried first; only if the pair fails validation does the method retry
		// with volatile reads. The retry loop has no bound or timeout, so the calling thread stays
		// here until a valid block and position are seen together.
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			// wait until we know it is published
			do {
				rghtBlock = rght.getBlockVolatile();
				rghtPosition = rght.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
		}

		// Turns the long position into the int offset of this vector inside the shared block, so
		// element i of the right vector is read at `rghtBlockAddr + i`.
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final long[] lftArray = lft.getUnderlying();

		for (int i = 0; i < rghtLen; i++) {
			// The int is widened to long before the add, so the sum cannot overflow as an int. For
			// example, a left value of 1 plus `Integer.MAX_VALUE` stores 2147483648.
			lftArray[i] += rghtBlock.readInt(rghtBlockAddr + i);
		}
	}

	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
		final ArrayLongVector lft = (ArrayLongVector) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			// wait until we know it is published
			do {
				rghtBlock = rght.getBlockVolatile();
				rghtPosition = rght.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final long[] lftArray = lft.getUnderlying();

		for (int i = 0; i < rghtLen; i++) {
			// Negative right values add nothing: a value of -4 adds 0, while 7 adds 7.
			lftArray[i] += Math.max(0, rghtBlock.readInt(rghtBlockAddr + i));
		}
	}

	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
		final ArrayLongVector lft = (ArrayLongVector) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			// wait until we know it is published
			do {
				rghtBlock = rght.getBlockVolatile();
				rghtPosition = rght.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final long[] lftArray = lft.getUnderlying();

		for (int i = 0; i < rghtLen; i++) {
			// Only negative right values count: 7 adds 0, while -4 adds -4.
			lftArray[i] += Math.min(0, rghtBlock.readInt(rghtBlockAddr + i));
		}
	}

	@Override
	public void minus(IVector left, IVector right) {
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
		final ArrayLongVector lft = (ArrayLongVector) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			// wait until we know it is published
			do {
				rghtBlock = rght.getBlockVolatile();
				rghtPosition = rght.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final long[] lftArray = lft.getUnderlying();

		for (int i = 0; i < rghtLen; i++) {
			// Left elements at index `rghtLen` and above are left unchanged, as in every loop
			// here.
			lftArray[i] -= rghtBlock.readInt(rghtBlockAddr + i);
		}
	}

	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
		final ArrayLongVector lft = (ArrayLongVector) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			// wait until we know it is published
			do {
				rghtBlock = rght.getBlockVolatile();
				rghtPosition = rght.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final long[] lftArray = lft.getUnderlying();

		for (int i = 0; i < rghtLen; i++) {
			// Only positive right values are subtracted: -4 subtracts 0, while 7 subtracts 7.
			lftArray[i] -= Math.max(0, rghtBlock.readInt(rghtBlockAddr + i));
		}
	}

	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
		final ArrayLongVector lft = (ArrayLongVector) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			// wait until we know it is published
			do {
				rghtBlock = rght.getBlockVolatile();
				rghtPosition = rght.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final long[] lftArray = lft.getUnderlying();

		for (int i = 0; i < rghtLen; i++) {
			// Subtracting `min(0, v)` raises the left value when v is negative: v = -4 adds 4 to
			// `lftArray[i]`, and v = 7 leaves it unchanged.
			lftArray[i] -= Math.min(0, rghtBlock.readInt(rghtBlockAddr + i));
		}
	}

	@Override
	public void copyFrom(IVector left, IVector right) {
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
		final ArrayLongVector lft = (ArrayLongVector) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			// wait until we know it is published
			do {
				rghtBlock = rght.getBlockVolatile();
				rghtPosition = rght.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final long[] lftArray = lft.getUnderlying();

		for (int i = 0; i < rghtLen; i++) {
			// Overwrites the first `rghtLen` slots with the widened int values and keeps whatever
			// the left array held beyond them.
			lftArray[i] = rghtBlock.readInt(rghtBlockAddr + i);
		}
	}

	@Override
	public boolean equals(IVector left, IVector right) {
		// Returns false for every pair of vectors, whatever their contents.
		return false;
	}

	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		// Only the long variant of apply is supported for this pair of types.
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
		final ArrayLongVector lft = (ArrayLongVector) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		final ArrayIntegerVector rghtBlock = rght.getBlock();
		final long rghtPosition = rght.getPosition();
		// Unlike the other methods, this one does not spin here. When validation fails, it hands
		// the whole call to `slowApplyAsLong`, which repeats the cast, the index check and the
		// block reads before waiting for a valid pair.
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			// use the slowest version, the block is not published
			slowApplyAsLong(left, right, operator);
			return;
		}

		// in that case the block is published, we can use a faster implementation.
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final long[] lftArray = lft.getUnderlying();

		for (int i = 0; i < rghtLen; i++) {
			// Each step reads and writes only `lftArray[i]`, so the order of indices does not
			// change the result.
			applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftArray);
		}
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
	 * Works like the fast path but first waits, with volatile reads, for a block and position that
	 * pass validation. It is reached from `applyAsLong` when the plain reads fail.
	 */
	protected void slowApplyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
		final ArrayLongVector lft = (ArrayLongVector) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			// wait until we know it is published
			do {
				rghtBlock = rght.getBlockVolatile();
				rghtPosition = rght.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
		}

		// in that case the block was not published we block until the publication of the rghtPosition and rghtBlock
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final long[] lftArray = lft.getUnderlying();

		for (int i = 0; i < rghtLen; i++) {
			applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftArray);
		}
	}

	/**
	 * Is shared by both `applyAsLong` paths; it combines one left element with the right element
	 * at the same index.
	 */
	static public void applyOperation(
			int i,
			LongBinaryOperator operator,
			final ArrayIntegerVector rghtBlock,
			final int rghtBlockAddr,
			final long[] lftArray) {
		// The operator receives the current left value and the widened right int, and its result
		// replaces the left value. With `(a, b) -> a * b`, a left value of 3 and a right value of
		// 4 store 12.
		lftArray[i] = operator.applyAsLong(lftArray[i], rghtBlock.readInt(rghtBlockAddr + i));
	}

}
