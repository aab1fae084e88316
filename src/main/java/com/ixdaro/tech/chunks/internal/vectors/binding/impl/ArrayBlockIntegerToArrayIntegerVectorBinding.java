/*
 * Applies element-wise int arithmetic, copying, comparison and operator application from a
 * block-backed int vector onto a plain int-array vector, writing in place into the left vector.
 * Every operation sizes its work from the right vector and checks the left vector from index 0 for
 * that many elements. It then settles on a block and position pair that ABlockVector.validateBlock
 * accepts, and reads consecutive ints from the derived offset. The arithmetic methods, copyFrom
 * and equals retry through the volatile getters, while applyAsInt hands off to slowApplyAsInt when
 * its first read fails. Only the int operator form is supported; the long, double and float forms
 * throw.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayIntegerVector;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Binds integer values to integer.
 *
 */

public class ArrayBlockIntegerToArrayIntegerVectorBinding extends
		AVectorBinding {

	/**
	 * Uses Java's wrapping int arithmetic with no error raised: left Integer.MAX_VALUE plus right
	 * 1 stores Integer.MIN_VALUE.
	 */
	@Override
	public void plus(IVector left, IVector right) {
		final IBlockVector<ArrayIntegerVector> rightBlockVector = (IBlockVector<ArrayIntegerVector>) right;
		final ArrayIntegerVector leftVector = (ArrayIntegerVector) left;
		final int rightLength = rightBlockVector.size();

		leftVector.checkIndex(0, rightLength);

		// Compute offsets
		ArrayIntegerVector rightBlock = rightBlockVector.getBlock();
		long rightPosition = rightBlockVector.getPosition();
		// The plain getters are read first. The volatile getters are used only after validateBlock
		// rejects that pair, and the loop repeats with no bound until a pair is accepted.
		if (!ABlockVector.validateBlock(rightBlock, rightPosition)) {
			do {
				rightBlock = rightBlockVector.getBlockVolatile();
				rightPosition = rightBlockVector.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rightBlock, rightPosition));
		}

		// Element i of the right vector is read at this offset plus i, within the block that
		// passed validation with it.
		final int rightBlockAddress = ABlockVector.getBlockPosition(rightPosition);

		final int[] leftArray = leftVector.getUnderlying();

		// Only indices below the right length are written; any further left elements keep their
		// values.
		for (int i = 0; i < rightLength; i++) {
			leftArray[i] += rightBlock.readInt(rightBlockAddress + i);
		}
	}

	/**
	 * Negative right values are clamped to 0 by Math.max, so right [4, -7] adds 4 to the first
	 * element and leaves the second as it was.
	 */
	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		final IBlockVector<ArrayIntegerVector> rightBlockVector = (IBlockVector<ArrayIntegerVector>) right;
		final ArrayIntegerVector leftVector = (ArrayIntegerVector) left;
		final int rightLength = rightBlockVector.size();

		leftVector.checkIndex(0, rightLength);

		// Compute offsets
		ArrayIntegerVector rightBlock = rightBlockVector.getBlock();
		long rightPosition = rightBlockVector.getPosition();
		if (!ABlockVector.validateBlock(rightBlock, rightPosition)) {
			do {
				rightBlock = rightBlockVector.getBlockVolatile();
				rightPosition = rightBlockVector.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rightBlock, rightPosition));
		}

		final int rightBlockAddress = ABlockVector.getBlockPosition(rightPosition);

		final int[] leftArray = leftVector.getUnderlying();

		for (int i = 0; i < rightLength; i++) {
			leftArray[i] += Math.max(0, rightBlock.readInt(rightBlockAddress + i));
		}
	}

	/**
	 * Math.min(0, x) maps positive right values to 0, so right [5, -3] changes only the second
	 * element, by -3.
	 */
	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		final IBlockVector<ArrayIntegerVector> rightBlockVector = (IBlockVector<ArrayIntegerVector>) right;
		final ArrayIntegerVector leftVector = (ArrayIntegerVector) left;
		final int rightLength = rightBlockVector.size();

		leftVector.checkIndex(0, rightLength);

		// Compute offsets
		ArrayIntegerVector rightBlock = rightBlockVector.getBlock();
		long rightPosition = rightBlockVector.getPosition();
		if (!ABlockVector.validateBlock(rightBlock, rightPosition)) {
			do {
				rightBlock = rightBlockVector.getBlockVolatile();
				rightPosition = rightBlockVector.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rightBlock, rightPosition));
		}

		final int rightBlockAddress = ABlockVector.getBlockPosition(rightPosition);

		final int[] leftArray = leftVector.getUnderlying();

		for (int i = 0; i < rightLength; i++) {
			leftArray[i] += Math.min(0, rightBlock.readInt(rightBlockAddress + i));
		}
	}

	/**
	 * Subtraction also wraps: left 0 minus right Integer.MIN_VALUE stays Integer.MIN_VALUE,
	 * because negating that value overflows back to itself.
	 */
	@Override
	public void minus(IVector left, IVector right) {
		final IBlockVector<ArrayIntegerVector> rightBlockVector = (IBlockVector<ArrayIntegerVector>) right;
		final ArrayIntegerVector leftVector = (ArrayIntegerVector) left;
		final int rightLength = rightBlockVector.size();

		leftVector.checkIndex(0, rightLength);

		// Compute offsets
		ArrayIntegerVector rightBlock = rightBlockVector.getBlock();
		long rightPosition = rightBlockVector.getPosition();
		if (!ABlockVector.validateBlock(rightBlock, rightPosition)) {
			do {
				rightBlock = rightBlockVector.getBlockVolatile();
				rightPosition = rightBlockVector.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rightBlock, rightPosition));
		}

		final int rightBlockAddress = ABlockVector.getBlockPosition(rightPosition);

		final int[] leftArray = leftVector.getUnderlying();

		for (int i = 0; i < rightLength; i++) {
			leftArray[i] -= rightBlock.readInt(rightBlockAddress + i);
		}
	}

	/**
	 * Subtracts only positive right values; right -6 is clamped to 0 and leaves its left element
	 * untouched.
	 */
	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		final IBlockVector<ArrayIntegerVector> rightBlockVector = (IBlockVector<ArrayIntegerVector>) right;
		final ArrayIntegerVector leftVector = (ArrayIntegerVector) left;
		final int rightLength = rightBlockVector.size();

		leftVector.checkIndex(0, rightLength);

		// Compute offsets
		ArrayIntegerVector rightBlock = rightBlockVector.getBlock();
		long rightPosition = rightBlockVector.getPosition();
		if (!ABlockVector.validateBlock(rightBlock, rightPosition)) {
			do {
				rightBlock = rightBlockVector.getBlockVolatile();
				rightPosition = rightBlockVector.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rightBlock, rightPosition));
		}

		final int rightBlockAddress = ABlockVector.getBlockPosition(rightPosition);

		final int[] leftArray = leftVector.getUnderlying();

		for (int i = 0; i < rightLength; i++) {
			leftArray[i] -= Math.max(0, rightBlock.readInt(rightBlockAddress + i));
		}
	}

	/**
	 * Subtracting a clamped negative value raises the left side. Left 2 and right -5 give 7, while
	 * left Integer.MAX_VALUE and right -1 wrap to Integer.MIN_VALUE.
	 */
	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		final IBlockVector<ArrayIntegerVector> rightBlockVector = (IBlockVector<ArrayIntegerVector>) right;
		final ArrayIntegerVector leftVector = (ArrayIntegerVector) left;
		final int rightLength = rightBlockVector.size();

		leftVector.checkIndex(0, rightLength);

		// Compute offsets
		ArrayIntegerVector rightBlock = rightBlockVector.getBlock();
		long rightPosition = rightBlockVector.getPosition();
		if (!ABlockVector.validateBlock(rightBlock, rightPosition)) {
			do {
				rightBlock = rightBlockVector.getBlockVolatile();
				rightPosition = rightBlockVector.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rightBlock, rightPosition));
		}

		final int rightBlockAddress = ABlockVector.getBlockPosition(rightPosition);

		final int[] leftArray = leftVector.getUnderlying();

		for (int i = 0; i < rightLength; i++) {
			leftArray[i] -= Math.min(0, rightBlock.readInt(rightBlockAddress + i));
		}
	}

	/**
	 * Overwrites the first rightLength left ints with the right values; the loop does no
	 * arithmetic, so no wrapping occurs.
	 */
	@Override
	public void copyFrom(IVector left, IVector right) {
		final IBlockVector<ArrayIntegerVector> rightBlockVector = (IBlockVector<ArrayIntegerVector>) right;
		final ArrayIntegerVector leftVector = (ArrayIntegerVector) left;
		final int rightLength = rightBlockVector.size();

		leftVector.checkIndex(0, rightLength);

		// Compute offsets
		ArrayIntegerVector rightBlock = rightBlockVector.getBlock();
		long rightPosition = rightBlockVector.getPosition();
		if (!ABlockVector.validateBlock(rightBlock, rightPosition)) {
			do {
				rightBlock = rightBlockVector.getBlockVolatile();
				rightPosition = rightBlockVector.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rightBlock, rightPosition));
		}

		final int rightBlockAddress = ABlockVector.getBlockPosition(rightPosition);

		final int[] leftArray = leftVector.getUnderlying();

		for (int i = 0; i < rightLength; i++) {
			leftArray[i] = rightBlock.readInt(rightBlockAddress + i);
		}
	}

	@Override
	public boolean equals(IVector left, IVector right) {
		// Sizes are compared through IVector before any cast, so vectors of different lengths
		// return false whatever their concrete types.
		if (right.size() != left.size()) {
			return false;
		}

		final IBlockVector<ArrayIntegerVector> rightBlockVector = (IBlockVector<ArrayIntegerVector>) right;
		final ArrayIntegerVector leftVector = (ArrayIntegerVector) left;
		final int rightLength = rightBlockVector.size();

		leftVector.checkIndex(0, rightLength);

		// Compute offsets
		ArrayIntegerVector rightBlock = rightBlockVector.getBlock();
		long rightPosition = rightBlockVector.getPosition();
		if (!ABlockVector.validateBlock(rightBlock, rightPosition)) {
			do {
				rightBlock = rightBlockVector.getBlockVolatile();
				rightPosition = rightBlockVector.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rightBlock, rightPosition));
		}

		final int rightBlockAddress = ABlockVector.getBlockPosition(rightPosition);

		final int[] leftArray = leftVector.getUnderlying();

		// Returns false at the first index where the values differ; true is returned only after
		// every index up to the right length matched.
		for (int i = 0; i < rightLength; i++) {
			if (rightBlock.readInt(rightBlockAddress + i) != leftArray[i]) {
				return false;
			}
		}

		return true;
	}

	/**
	 * The fast path reads the block and position once through the plain getters. If validation
	 * fails it does not retry inline but hands the whole call to slowApplyAsInt.
	 */
	@Override
	public void applyAsInt(IVector left, IVector right,
			IntBinaryOperator operator) {
		final IBlockVector<ArrayIntegerVector> rightBlockVector = (IBlockVector<ArrayIntegerVector>) right;
		final ArrayIntegerVector leftVector = (ArrayIntegerVector) left;
		final int rightLength = rightBlockVector.size();

		leftVector.checkIndex(0, rightLength);

		// Compute offsets
		ArrayIntegerVector rightBlock = rightBlockVector.getBlock();
		long rightPosition = rightBlockVector.getPosition();
		if (!ABlockVector.validateBlock(rightBlock, rightPosition)) {
			// inconsistent block
			this.slowApplyAsInt(left, right, operator);
		} else {

			final int rightBlockAddress = ABlockVector
					.getBlockPosition(rightPosition);

			final int[] leftArray = leftVector.getUnderlying();

			for (int i = 0; i < rightLength; i++) {
				applyOperation(i, operator, rightBlock, rightBlockAddress,
						leftArray);
			}
		}

	}

	/**
	 * The long, double and float operator forms throw, with a message naming the runtime class.
	 */
	@Override
	public void applyAsLong(IVector left, IVector right,
			LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class "
				+ getClass().getName());
	}

	@Override
	public void applyAsDouble(IVector left, IVector right,
			DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class "
				+ getClass().getName());
	}

	@Override
	public void applyAsFloat(IVector left, IVector right,
			FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class "
				+ getClass().getName());
	}

	/**
	 * Does the {@link #applyAsInt(IVector, IVector, IntBinaryOperator)} operation in a slow slow slow way.
	 *
	 * @param left The left vector
	 * @param right The right vector
	 * @param operator The operator
	 */
	protected void slowApplyAsInt(final IVector left, final IVector right,
			final IntBinaryOperator operator) {
		// Starts over from the size and index check and the plain getters, then uses the same
		// volatile retry loop as the arithmetic methods. On this path the left vector is therefore
		// checked twice.
		final IBlockVector<ArrayIntegerVector> rightBlockVector = (IBlockVector<ArrayIntegerVector>) right;
		final ArrayIntegerVector leftVector = (ArrayIntegerVector) left;
		final int rightLength = rightBlockVector.size();

		leftVector.checkIndex(0, rightLength);

		// Compute offsets
		ArrayIntegerVector rightBlock = rightBlockVector.getBlock();
		long rightPosition = rightBlockVector.getPosition();
		if (!ABlockVector.validateBlock(rightBlock, rightPosition)) {
			do {
				rightBlock = rightBlockVector.getBlockVolatile();
				rightPosition = rightBlockVector.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rightBlock, rightPosition));
		}

		final int rightBlockAddress = ABlockVector
				.getBlockPosition(rightPosition);

		final int[] leftArray = leftVector.getUnderlying();

		for (int i = 0; i < rightLength; i++) {
			applyOperation(i, operator, rightBlock, rightBlockAddress,
					leftArray);
		}
	}

	/**
	 * Stores operator(leftArray[i], right int at rightBlockAddress + i) back into leftArray[i],
	 * with the left value passed first. With Integer::max, left 3 and right 8 store 8.
	 */
	public static void applyOperation(int i, IntBinaryOperator operator, ArrayIntegerVector rightBlock,
			int rightBlockAddress, int[] leftArray) {
		leftArray[i] = operator.applyAsInt(leftArray[i], rightBlock.readInt(rightBlockAddress + i));
	}

}
