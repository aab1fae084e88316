/*
 * Performs element-wise addition, subtraction, copying, equality and custom double operations
 * between two vectors whose doubles live in off-heap blocks, with results stored in the left
 * vector. Each implemented operation follows the same order: acquire a fence, cast both vectors to
 * block vectors, and check that the left accepts the right's length. It then resolves a valid
 * block and position for each side, turns them into raw addresses, and walks both addresses in
 * 8-byte steps through UNSAFE. The right vector's size alone drives every loop. The fence is
 * released in a finally block, so early returns and exceptions release it too.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.internal.vectors.direct.impl.DirectDoubleVectorBlock;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Binding implementation for two {@link DirectDoubleVectorBlock}.
 */
public class DirectDoubleToDirectDoubleVectorBinding extends AVectorBinding {

	/**
	 * Adds each right element to the left element at the same index, e.g. left [1, 2, 3] plus
	 * right [10, 20] gives [11, 22, 3]; left elements past the right's length are left untouched,
	 * and an empty right writes nothing.
	 */
	@Override
	public void plus(final IVector left, final IVector right) {
		// acquireFence may return null, which is why the release in finally is guarded by a null
		// check.
		final Object fence = acquireFence();
		try {
			// The unchecked casts assume both arguments are block vectors over
			// DirectDoubleVectorBlock; an argument that is not an IBlockVector fails here with
			// ClassCastException before any memory is read.
			final IBlockVector<DirectDoubleVectorBlock> rght = (IBlockVector<DirectDoubleVectorBlock>) right;
			final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;
			final int rghtLen = rght.size();
			// The left vector is checked for the range starting at index 0 and spanning the
			// right's length before any raw write, because the loop below writes rghtLen doubles
			// into left's memory with no further bounds checks.
			lft.checkIndex(0, rghtLen);
			DirectDoubleVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// The plain getters are tried first; only when validateBlock rejects that pair does
			// the code spin on the volatile getters until it sees a block and position that
			// validate together. The retry loop has no limit.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			// Same resolution for the left vector, done after the right's, so each side ends with
			// a block and position that validateBlock accepted as a pair.
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			// getPos turns block plus position into a raw address; the 3 agrees with the 8-byte
			// stride used below (1 << 3 = 8).
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			long lftPos = getPos(lftBlock, lftPosition, 3);
			for (int i = 0; i < rghtLen; i++) {
				// Reads both doubles and stores the sum in left's slot; both addresses advance by
				// 8 bytes together, so index i on one side pairs with index i on the other.
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + UNSAFE.getDouble(rghtPos));
				rghtPos += 8L;
				lftPos += 8L;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the positive part of each right element to the matching left element; the left
	 * length must cover the right's length as in plus.
	 */
	@Override
	public void plusPositiveValues(final IVector left, final IVector right) {
		final Object fence = acquireFence();
		try {

			final IBlockVector<DirectDoubleVectorBlock> rght = (IBlockVector<DirectDoubleVectorBlock>) right;
			final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectDoubleVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			long lftPos = getPos(lftBlock, lftPosition, 3);
			for (int i = 0; i < rghtLen; i++) {
				// Math.max(0D, r) drops negative right values: left 5 with right -2 stays 5, and
				// with right 3 becomes 8. A NaN right value passes through Math.max and makes the
				// result NaN.
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + Math.max(0D, UNSAFE.getDouble(rghtPos)));
				rghtPos += 8L;
				lftPos += 8L;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the negative part of each right element to the matching left element, so left
	 * values can only stay the same or decrease.
	 */
	@Override
	public void plusNegativeValues(final IVector left, final IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectDoubleVectorBlock> rght = (IBlockVector<DirectDoubleVectorBlock>) right;
			final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectDoubleVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			long lftPos = getPos(lftBlock, lftPosition, 3);
			for (int i = 0; i < rghtLen; i++) {
				// Math.min(0D, r) drops positive right values: left 5 with right 3 stays 5, and
				// with right -2 becomes 3.
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + Math.min(0D, UNSAFE.getDouble(rghtPos)));
				rghtPos += 8L;
				lftPos += 8L;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts each right element from the matching left element, e.g. left [5, 5] minus right
	 * [2] gives [3, 5].
	 */
	@Override
	public void minus(final IVector left, final IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectDoubleVectorBlock> rght = (IBlockVector<DirectDoubleVectorBlock>) right;
			final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectDoubleVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			long lftPos = getPos(lftBlock, lftPosition, 3);
			for (int i = 0; i < rghtLen; i++) {
				// Left is the minuend and right the subtrahend; the result overwrites left's
				// element.
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - UNSAFE.getDouble(rghtPos));
				rghtPos += 8L;
				lftPos += 8L;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only the positive part of each right element, so left values can only stay the
	 * same or decrease.
	 */
	@Override
	public void minusPositiveValues(final IVector left, final IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectDoubleVectorBlock> rght = (IBlockVector<DirectDoubleVectorBlock>) right;
			final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectDoubleVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			long lftPos = getPos(lftBlock, lftPosition, 3);
			for (int i = 0; i < rghtLen; i++) {
				// Left 5 with right 3 becomes 2; with right -2 the clamp gives 0 and left stays 5.
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - Math.max(0D, UNSAFE.getDouble(rghtPos)));
				rghtPos += 8L;
				lftPos += 8L;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only the negative part of each right element, which can only raise left values.
	 */
	@Override
	public void minusNegativeValues(final IVector left, final IVector right) {
		final Object fence = acquireFence();
		try {

			final IBlockVector<DirectDoubleVectorBlock> rght = (IBlockVector<DirectDoubleVectorBlock>) right;
			final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectDoubleVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			long lftPos = getPos(lftBlock, lftPosition, 3);
			for (int i = 0; i < rghtLen; i++) {
				// Subtracting Math.min(0D, r) affects only negative right values: left 5 with
				// right -2 becomes 7, and with right 3 stays 5.
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - Math.min(0D, UNSAFE.getDouble(rghtPos)));
				rghtPos += 8L;
				lftPos += 8L;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Overwrites the first right-length elements of left with right's values, e.g. left [0, 0, 9]
	 * copied from right [1, 2] becomes [1, 2, 9].
	 */
	@Override
	public void copyFrom(final IVector left, final IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectDoubleVectorBlock> rght = (IBlockVector<DirectDoubleVectorBlock>) right;
			final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectDoubleVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			long lftPos = getPos(lftBlock, lftPosition, 3);
			for (int i = 0; i < rghtLen; i++) {
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(rghtPos));
				rghtPos += 8L;
				lftPos += 8L;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public boolean equals(final IVector left, final IVector right) {
		final Object fence = acquireFence();
		try {
			// Vectors of different sizes are unequal without touching memory; this return still
			// passes through finally, so the fence is released.
			if (right.size() != left.size()) {
				return false;
			}

			final IBlockVector<DirectDoubleVectorBlock> rght = (IBlockVector<DirectDoubleVectorBlock>) right;
			final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectDoubleVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			long lftPos = getPos(lftBlock, lftPosition, 3);
			for (int i = 0; i < rghtLen; i++) {
				// Compares bit patterns rather than using ==, so NaN matches NaN while 0.0 and
				// -0.0 differ; the first mismatch returns false at once.
				if (Double.doubleToLongBits(UNSAFE.getDouble(rghtPos)) != Double
						.doubleToLongBits(UNSAFE.getDouble(lftPos))) {
					return false;
				}
				rghtPos += 8L;
				lftPos += 8L;
			}
			return true;
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * This binding supports only double operators; the int, long and float variants throw
	 * UnsupportedOperationException without touching either vector.
	 */
	@Override
	public void applyAsInt(final IVector left, final IVector right, final IntBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsLong(final IVector left, final IVector right, final LongBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsDouble(final IVector left, final IVector right, final DoubleBinaryOperator operator) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectDoubleVectorBlock> rght = (IBlockVector<DirectDoubleVectorBlock>) right;
			final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			// Unlike the other operations, the fast path reads block and position once with the
			// plain getters and does not retry. If either side fails validation, the whole
			// operation goes to slowApplyAsDouble, which restarts from the right's size and the
			// index check.
			final DirectDoubleVectorBlock rghtBlock = rght.getBlock();
			final long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// slowApplyAsDouble acquires its own fence while this one is still held; this
				// method's finally releases the outer fence after the return.
				slowApplyAsDouble(left, right, operator);
				return;
			}
			final DirectDoubleVectorBlock lftBlock = lft.getBlock();
			final long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				slowApplyAsDouble(left, right, operator);
				return;
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			long lftPos = getPos(lftBlock, lftPosition, 3);
			for (int i = 0; i < rghtLen; i++) {
				// The operator receives the left value first and the right value second, and its
				// result replaces left's element.
				applyOperation(operator, rghtPos, lftPos);
				rghtPos += 8L;
				lftPos += 8L;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void applyAsFloat(final IVector left, final IVector right, final FloatBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Merges the right vector into the left one, performing an action as
	 * defined by the operator.
	 *
	 * @param left
	 *            the left vector
	 * @param right
	 *            the right vector
	 * @param operator
	 *            the action to be performed
	 */
	protected void slowApplyAsDouble(final IVector left, final IVector right, final DoubleBinaryOperator operator) {
		// Acquires a fence of its own, so it can be called directly or from applyAsDouble while
		// that method holds one.
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectDoubleVectorBlock> rght = (IBlockVector<DirectDoubleVectorBlock>) right;
			final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectDoubleVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// Here an invalid pair is not handed off again; the volatile getters are reread until
			// validateBlock accepts them, as in the other operations.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			long lftPos = getPos(lftBlock, lftPosition, 3);
			for (int i = 0; i < rghtLen; i++) {
				applyOperation(operator, rghtPos, lftPos);
				rghtPos += 8L;
				lftPos += 8L;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Reads the doubles at both raw addresses, passes them to the operator as (left, right) and
	 * writes the result at the left address; e.g. with (a, b) -> a * b, left 2 and right 3 leave 6
	 * in left. No bounds or block checks happen here, so callers must pass addresses resolved from
	 * validated blocks.
	 */
	public static void applyOperation(final DoubleBinaryOperator operator, final long rghtPos, final long lftPos) {
		UNSAFE.putDouble(lftPos,
				operator.applyAsDouble(UNSAFE.getDouble(lftPos), UNSAFE.getDouble(rghtPos)));
	}

}
