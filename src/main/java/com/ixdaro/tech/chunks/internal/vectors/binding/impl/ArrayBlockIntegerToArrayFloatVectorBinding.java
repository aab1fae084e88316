/*
 * Applies element-wise arithmetic from a block-backed vector of ints onto a plain float-array
 * vector, writing each result in place into the left vector. Each operation casts left to
 * ArrayFloatVector and right to an IBlockVector of ArrayIntegerVector. It takes the element count
 * from the right side and checks the left vector from index 0 for that many elements. It then
 * settles on a block and position pair that ABlockVector.validateBlock accepts, turns the position
 * into an int offset and reads consecutive ints from there. Only applyAsFloat accepts a
 * caller-supplied operator; the int, long and double forms throw.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayFloatVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayIntegerVector;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Binds integer values to float ones, but not vice
 * versa.
 *
 */
public class ArrayBlockIntegerToArrayFloatVectorBinding extends
		AVectorBinding {

	/**
	 * Adds each right int, converted to float, to the left element at the same index; left [1.5,
	 * 2.0] and right [3, -4] give [4.5, -2.0]. Ints larger than 2^24 in magnitude can round in the
	 * conversion, so 16777217 is added as 16777216.
	 */
	@Override
	public void plus(IVector left, IVector right) {
		final IBlockVector<ArrayIntegerVector> rightBlockVector = (IBlockVector<ArrayIntegerVector>) right;
		final ArrayFloatVector leftVector = (ArrayFloatVector) left;
		final int rightLength = rightBlockVector.size();

		leftVector.checkIndex(0, rightLength);

		// Compute offsets
		ArrayIntegerVector rightBlock = rightBlockVector.getBlock();
		// The plain getters are tried first. Only when validateBlock rejects that pair does the
		// loop re-read both values through the volatile getters, and it spins with no bound until
		// a pair passes.
		long rightPosition = rightBlockVector.getPosition();
		if (!ABlockVector.validateBlock(rightBlock, rightPosition)) {
			do {
				rightBlock = rightBlockVector.getBlockVolatile();
				rightPosition = rightBlockVector.getPositionVolatile();
			} while (!ABlockVector.validateBlock(rightBlock, rightPosition));
		}

		// The offset is derived from the same position that passed validation together with
		// rightBlock, so reads below use a matching block and offset.
		final int rightBlockAddress = ABlockVector
				.getBlockPosition(rightPosition);

		final float[] leftArray = leftVector.getUnderlying();

		// The bound is the right length, so left elements at or past that index are left
		// unchanged.
		for (int i = 0; i < rightLength; i++) {
			leftArray[i] += (float) rightBlock.readInt(rightBlockAddress + i);
		}
	}

	/**
	 * Math.max(0, x) turns negative right values into 0 before adding. Right [3, -2] adds 3 to the
	 * first left element and nothing to the second.
	 */
	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		final IBlockVector<ArrayIntegerVector> rightBlockVector = (IBlockVector<ArrayIntegerVector>) right;
		final ArrayFloatVector leftVector = (ArrayFloatVector) left;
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

		final float[] leftArray = leftVector.getUnderlying();

		for (int i = 0; i < rightLength; i++) {
			leftArray[i] += (float) Math.max(0,
					rightBlock.readInt(rightBlockAddress + i));
		}
	}

	/**
	 * Math.min(0, x) keeps only negative right values. Right [3, -2] leaves the first left element
	 * alone and lowers the second by 2.
	 */
	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		final IBlockVector<ArrayIntegerVector> rightBlockVector = (IBlockVector<ArrayIntegerVector>) right;
		final ArrayFloatVector leftVector = (ArrayFloatVector) left;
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

		final float[] leftArray = leftVector.getUnderlying();

		for (int i = 0; i < rightLength; i++) {
			leftArray[i] += (float) Math.min(0,
					rightBlock.readInt(rightBlockAddress + i));
		}
	}

	/**
	 * Subtracts each converted right value, so left 5.0 and right 7 give -2.0.
	 */
	@Override
	public void minus(IVector left, IVector right) {
		final IBlockVector<ArrayIntegerVector> rightBlockVector = (IBlockVector<ArrayIntegerVector>) right;
		final ArrayFloatVector leftVector = (ArrayFloatVector) left;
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

		final float[] leftArray = leftVector.getUnderlying();

		for (int i = 0; i < rightLength; i++) {
			leftArray[i] -= (float) rightBlock.readInt(rightBlockAddress + i);
		}
	}

	/**
	 * Only positive right values are subtracted; a right value of -4 becomes 0 and leaves its left
	 * element as it was.
	 */
	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		final IBlockVector<ArrayIntegerVector> rightBlockVector = (IBlockVector<ArrayIntegerVector>) right;
		final ArrayFloatVector leftVector = (ArrayFloatVector) left;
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

		final float[] leftArray = leftVector.getUnderlying();

		for (int i = 0; i < rightLength; i++) {
			leftArray[i] -= (float) Math.max(0,
					rightBlock.readInt(rightBlockAddress + i));
		}
	}

	/**
	 * Only negative right values are subtracted, which raises the left side: left 1.0 and right -3
	 * give 4.0.
	 */
	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		final IBlockVector<ArrayIntegerVector> rightBlockVector = (IBlockVector<ArrayIntegerVector>) right;
		final ArrayFloatVector leftVector = (ArrayFloatVector) left;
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

		final float[] leftArray = leftVector.getUnderlying();

		for (int i = 0; i < rightLength; i++) {
			leftArray[i] -= (float) Math.min(0,
					rightBlock.readInt(rightBlockAddress + i));
		}
	}

	/**
	 * Overwrites the first rightLength left elements with the right ints, widened to float by the
	 * assignment itself without an explicit cast.
	 */
	@Override
	public void copyFrom(IVector left, IVector right) {
		final IBlockVector<ArrayIntegerVector> rightBlockVector = (IBlockVector<ArrayIntegerVector>) right;
		final ArrayFloatVector leftVector = (ArrayFloatVector) left;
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

		final float[] leftArray = leftVector.getUnderlying();

		for (int i = 0; i < rightLength; i++) {
			leftArray[i] = rightBlock.readInt(rightBlockAddress + i);
		}
	}

	/**
	 * Returns false for every pair of vectors without reading either one.
	 */
	@Override
	public boolean equals(IVector left, IVector right) {
		return false;
	}

	/**
	 * The exception message carries the runtime class name, so a subclass reports its own name.
	 */
	@Override
	public void applyAsInt(IVector left, IVector right,
			IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class "
				+ getClass().getName());
	}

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

	/**
	 * Unlike the arithmetic methods, this one does not retry inline. If the plainly read pair
	 * fails validation, the whole call is handed to slowApplyAsFloat.
	 */
	@Override
	public void applyAsFloat(IVector left, IVector right,
			FloatBinaryOperator operator) {
		final IBlockVector<ArrayIntegerVector> rightBlockVector = (IBlockVector<ArrayIntegerVector>) right;
		final ArrayFloatVector leftVector = (ArrayFloatVector) left;
		final int rightLength = rightBlockVector.size();

		leftVector.checkIndex(0, rightLength);

		// Compute offsets
		ArrayIntegerVector rightBlock = rightBlockVector.getBlock();
		long rightPosition = rightBlockVector.getPosition();
		if (!ABlockVector.validateBlock(rightBlock, rightPosition)) {
			// inconsistent block
			this.slowApplyAsFloat(left, right, operator);
		} else {

			final int rightBlockAddress = ABlockVector
					.getBlockPosition(rightPosition);

			final float[] leftArray = leftVector.getUnderlying();

			// Each element is updated through applyOperation, so the fast path and
			// slowApplyAsFloat share the same per-element step.
			for (int i = 0; i < rightLength; i++) {
				applyOperation(i, operator, rightBlock, rightBlockAddress,
						leftArray);
			}
		}
	}

	/**
	 * Does the {@link #applyAsFloat(IVector, IVector, FloatBinaryOperator)} operation in a slow slow slow way.
	 *
	 * @param left The left vector
	 * @param right The right vector
	 * @param operator The operator
	 */
	protected void slowApplyAsFloat(IVector left, IVector right,
			FloatBinaryOperator operator) {
		// Starts over from the size and index check and the plain getters, then falls into the
		// same volatile retry loop as the arithmetic methods. On this path the left vector is
		// therefore checked twice.
		final IBlockVector<ArrayIntegerVector> rightBlockVector = (IBlockVector<ArrayIntegerVector>) right;
		final ArrayFloatVector leftVector = (ArrayFloatVector) left;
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

		final float[] leftArray = leftVector.getUnderlying();

		for (int i = 0; i < rightLength; i++) {
			applyOperation(i, operator, rightBlock, rightBlockAddress,
					leftArray);
		}
	}

	/**
	 * Stores operator(leftArray[i], int read at rightBlockAddress + i) back into leftArray[i],
	 * widening the int to float for the operator. With (a, b) -> a * b, left 2.5 and right 4 give
	 * 10.0.
	 */
	public static void applyOperation(int i, FloatBinaryOperator operator,
			ArrayIntegerVector rightBlock, int rightBlockAddress,
			float[] leftArray) {
		leftArray[i] = operator.applyAsFloat(leftArray[i],
				rightBlock.readInt(rightBlockAddress + i));
	}

}
