/*
 * Combines a block-backed long vector on the right into any vector on the left, element by
 * element; only the left vector is modified. Each operation casts right to a block vector over an
 * ArrayLongVector and turns left into a random-access AVector. It then checks left's index range
 * and resolves a block and position pair that passes ABlockVector.validateBlock. That position
 * becomes an int offset, and right's element i is read from the block at that offset plus i.
 * applyAsLong and slowApplyAsLong share the static applyOperation helper for the per-element
 * update.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.api.vectors.impl.AVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayLongVector;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Right must be an IBlockVector whose block is an ArrayLongVector; a right that is not an
 * IBlockVector fails the cast with ClassCastException.
 */
public class ArrayBlockLongToDirectLongVectorBinding extends AVectorBinding {

	@Override
	public void plus(final IVector left, final IVector right) {
		// Left receives left[i] + right[i] for each index below right's size; long addition wraps
		// on overflow, so Long.MAX_VALUE plus 1 stores Long.MIN_VALUE.
		final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
		final AVector lft = (AVector) left.toRandomAccessVector();

		final int rghtLen = rght.size();
		// The range checked on left, starting at 0 and spanning right's size, is the range the
		// loop writes, and it is checked before the block is read.
		lft.checkIndex(0, rghtLen);
		// The first read uses the plain getters; only if validateBlock rejects that pair does the
		// code spin on the volatile getters, re-reading both until a pair passes, so the loop
		// reads from a block and position accepted together.
		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			do {
				rghtBlock = rght.getBlockVolatile();
				rghtPosition = rght.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
		}
		// Offset of this vector's first element inside the block; element i lives at rghtBlockAddr
		// + i.
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

		for (int i = 0; i < rghtLen; i++) {
			lft.writeLong(
					i,
					lft.readLong(i) + rghtBlock.readLong(rghtBlockAddr + i)
			);
		}
	}

	@Override
	public void plusPositiveValues(final IVector left, final IVector right) {
		// Only non-negative right values are added: with right values 5 and -3, left gains 5 at
		// the first index and is unchanged at the second, since max(0, -3) is 0.
		final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
		final AVector lft = (AVector) left.toRandomAccessVector();

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			do {
				rghtBlock = rght.getBlockVolatile();
				rghtPosition = rght.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

		for (int i = 0; i < rghtLen; i++) {
			lft.writeLong(
					i,
					lft.readLong(i) +
					Math.max(
							0l,
							rghtBlock.readLong(rghtBlockAddr + i)
					)
			);
		}
	}

	@Override
	public void plusNegativeValues(final IVector left, final IVector right) {
		// Only negative right values are added: right -4 lowers left by 4, while right 2
		// contributes min(0, 2) = 0.
		final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
		final AVector lft = (AVector) left.toRandomAccessVector();

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			do {
				rghtBlock = rght.getBlockVolatile();
				rghtPosition = rght.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

		for (int i = 0; i < rghtLen; i++) {
			lft.writeLong(
					i,
					lft.readLong(i) +
					Math.min(
							0l,
							rghtBlock.readLong(rghtBlockAddr + i)
					)
			);
		}
	}

	@Override
	public void minus(final IVector left, final IVector right) {
		// Stores left[i] - right[i], with the same wrapping long arithmetic as plus.
		final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
		final AVector lft = (AVector) left.toRandomAccessVector();

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			do {
				rghtBlock = rght.getBlockVolatile();
				rghtPosition = rght.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

		for (int i = 0; i < rghtLen; i++) {
			lft.writeLong(
					i,
					lft.readLong(i) - rghtBlock.readLong(rghtBlockAddr + i)
			);
		}
	}

	@Override
	public void minusPositiveValues(final IVector left, final IVector right) {
		// Subtracts only positive right values: right 6 lowers left by 6, right -2 subtracts
		// max(0, -2) = 0.
		final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
		final AVector lft = (AVector) left.toRandomAccessVector();

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			do {
				rghtBlock = rght.getBlockVolatile();
				rghtPosition = rght.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

		for (int i = 0; i < rghtLen; i++) {
			lft.writeLong(
					i,
					lft.readLong(i) -
					Math.max(
							0l,
							rghtBlock.readLong(rghtBlockAddr + i)
					)
			);
		}
	}

	@Override
	public void minusNegativeValues(final IVector left, final IVector right) {
		// Subtracting min(0, r) removes only negative values, which raises left: right -4 adds 4,
		// right 3 leaves left unchanged.
		final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
		final AVector lft = (AVector) left.toRandomAccessVector();

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			do {
				rghtBlock = rght.getBlockVolatile();
				rghtPosition = rght.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

		for (int i = 0; i < rghtLen; i++) {
			lft.writeLong(
					i,
					lft.readLong(i) -
					Math.min(
							0l,
							rghtBlock.readLong(rghtBlockAddr + i)
					)
			);
		}
	}

	@Override
	public void copyFrom(final IVector left, final IVector right) {
		// Overwrites the first size-of-right elements of left with right's values; left elements
		// past that count are not written by this loop.
		final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
		final AVector lft = (AVector) left.toRandomAccessVector();

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			do {
				rghtBlock = rght.getBlockVolatile();
				rghtPosition = rght.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

		for (int i = 0; i < rghtLen; i++) {
			lft.writeLong(
					i,
					rghtBlock.readLong(rghtBlockAddr + i)
			);
		}
	}

	@Override
	public boolean equals(final IVector left, final IVector right) {
		// Sizes are compared before any cast or block lookup, so a size mismatch returns false
		// without touching the block.
		if (right.size() != left.size()) {
			return false;
		}

		final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
		final AVector lft = (AVector) left.toRandomAccessVector();

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			do {
				rghtBlock = rght.getBlockVolatile();
				rghtPosition = rght.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

		// Returns at the first differing index; true needs every one of the rghtLen pairs to
		// match.
		for (int i = 0; i < rghtLen; i++) {
			if (rghtBlock.readLong(rghtBlockAddr + i) != lft.readLong(i)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Only the long operator variant is supported for this pair; int, double and float operators
	 * raise UnsupportedOperationException.
	 */
	@Override
	public void applyAsInt(final IVector left, final IVector right, final IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsLong(final IVector left, final IVector right, final LongBinaryOperator operator) {
		final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
		final AVector lft = (AVector) left.toRandomAccessVector();

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		// Fast path: a single plain read of block and position, with no retry loop.
		final ArrayLongVector rghtBlock = rght.getBlock();
		final long rghtPosition = rght.getPosition();
		// On a failed check the whole call goes to slowApplyAsLong, which repeats the cast, range
		// check and read before spinning on the volatile getters; nothing has been written to left
		// yet, so each element is still updated once.
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			// fall-back to slower but safer version
			slowApplyAsLong(left, right, operator);
			return;
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);


		for (int i = 0; i < rghtLen; i++) {
			applyOperation(i, operator, rghtBlock, rghtBlockAddr, lft);
		}
	}

	@Override
	public void applyAsDouble(final IVector left, final IVector right, final DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsFloat(final IVector left, final IVector right, final FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Same per-element update as the fast path of applyAsLong, but the block is resolved with the
	 * volatile retry loop.
	 */
	protected void slowApplyAsLong(final IVector left, final IVector right, final LongBinaryOperator operator) {
		final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
		final AVector lft = (AVector) left.toRandomAccessVector();

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			do {
				rghtBlock = rght.getBlockVolatile();
				rghtPosition = rght.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);


		for (int i = 0; i < rghtLen; i++) {
			applyOperation(i, operator, rghtBlock, rghtBlockAddr, lft);
		}
	}

	/**
	 * A method extracting the operation for reusability.
	 *
	 * @param i index of the value to be updated at
	 * @param operator operator to be applied
	 * @param rghtBlock right block the update is taken from
	 * @param rghtBlockAddr right block address the update is taken from
	 * @param lft left vector, to be updated
	 */
	public static void applyOperation(
			final int i,
			final LongBinaryOperator operator,
			final ArrayLongVector rghtBlock,
			final int rghtBlockAddr,
			IVector lft
	) {
		// The operator receives the left value first and the right value second; with (a, b) -> a
		// * b, left 3 and right 4 store 12 at index i.
		lft.writeLong(
				i,
				operator.applyAsLong(
						lft.readLong(i),
						rghtBlock.readLong(rghtBlockAddr + i)
				)
		);
	}
}
