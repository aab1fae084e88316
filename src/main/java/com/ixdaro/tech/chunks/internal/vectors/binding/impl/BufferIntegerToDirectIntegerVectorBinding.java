/*
 * Applies element-wise operations from a right vector backed by a BufferIntegerVectorBlock onto a
 * left vector backed by a DirectIntegerVectorBlock, writing results into the left vector in place.
 * Each operation acquires a fence and casts both vectors to IBlockVector. It checks the left
 * vector against the right vector's length, then takes a block and position pair for each side,
 * re-reading the volatile copies until ABlockVector.validateBlock accepts the pair. It then walks
 * the right elements, reading them with readInt and reading or writing the left elements through
 * UNSAFE at raw addresses. The long, double and float apply variants throw
 * UnsupportedOperationException.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.internal.vectors.buffer.impl.BufferIntegerVectorBlock;
import com.ixdaro.tech.chunks.internal.vectors.direct.impl.DirectIntegerVectorBlock;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Binding a {@link DirectIntegerVectorBlock} to a {@link BufferIntegerVectorBlock}.
 *
 */
@SuppressWarnings("restriction")
public class BufferIntegerToDirectIntegerVectorBinding extends AVectorBinding {

	/**
	 * Adds each right element to the left element at the same index. The int sum wraps on
	 * overflow, so Integer.MAX_VALUE plus 1 stores Integer.MIN_VALUE.
	 */
	@Override
	public void plus(IVector left, IVector right) {
		// The fence is taken before any block reference is read. The finally block releases it
		// only when acquireFence returned a non-null object, so a null fence means there is
		// nothing to release.
		Object fence = acquireFence();
		try {
			IBlockVector<BufferIntegerVectorBlock> rght = ((IBlockVector<BufferIntegerVectorBlock>) right);
			IBlockVector<DirectIntegerVectorBlock> lft = ((IBlockVector<DirectIntegerVectorBlock>) left);
			// The right vector's size sets the loop count. The left vector is checked only against
			// that range, so left elements past rghtLen are never read or written.
			final int rghtLen = rght.size();
			// This runs before any block lookup or write, so an exception thrown by checkIndex
			// leaves the left vector unchanged.
			lft.checkIndex(0, rghtLen);
			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			// The fast path uses plain reads. If that pair fails validation, the loop re-reads
			// both values with volatile reads until they validate together. The loop has no bound,
			// so it spins until validateBlock returns true.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			// The left pair is validated only after the right pair, with the same retry on
			// volatile reads.
			DirectIntegerVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			// The two cursors use different units. The right side is indexed by element, starting
			// at getBlockPosition and adding i. The left side is a raw address from getPos that
			// steps Integer.BYTES per element. For example, at i = 2 the code reads right element
			// rghtBlockAddr + 2 and left address start + 8.
			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			long lftPos = getPos(lftBlock, lftPosition, 2);

			for (int i = 0; i < rghtLen; i++) {
				// Reads the current left value through UNSAFE, adds the right value and writes the
				// sum back to the same address.
				UNSAFE.putInt(lftPos, UNSAFE.getInt(lftPos) + rghtBlock.readInt(rghtBlockAddr + i));
				lftPos += Integer.BYTES;
			}

		} finally {

			if (fence != null) {
				releaseFence(fence);
			}

		}

	}

	/**
	 * Adds only the positive right values, because Math.max(0, r) turns negative ones into 0. With
	 * left 5: a right value of 4 gives 9, and a right value of -3 leaves 5.
	 */
	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			IBlockVector<BufferIntegerVectorBlock> rght = ((IBlockVector<BufferIntegerVectorBlock>) right);
			IBlockVector<DirectIntegerVectorBlock> lft = ((IBlockVector<DirectIntegerVectorBlock>) left);
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			DirectIntegerVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			long lftPos = getPos(lftBlock, lftPosition, 2);

			for (int i = 0; i < rghtLen; i++) {
				UNSAFE.putInt(lftPos, UNSAFE.getInt(lftPos) + Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
				lftPos += Integer.BYTES;
			}

		} finally {

			if (fence != null) {
				releaseFence(fence);
			}

		}

	}

	/**
	 * Adds only the negative right values, because Math.min(0, r) turns positive ones into 0. With
	 * left 5: a right value of -3 gives 2, and a right value of 4 leaves 5.
	 */
	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			IBlockVector<BufferIntegerVectorBlock> rght = ((IBlockVector<BufferIntegerVectorBlock>) right);
			IBlockVector<DirectIntegerVectorBlock> lft = ((IBlockVector<DirectIntegerVectorBlock>) left);
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			DirectIntegerVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			long lftPos = getPos(lftBlock, lftPosition, 2);

			for (int i = 0; i < rghtLen; i++) {
				UNSAFE.putInt(lftPos, UNSAFE.getInt(lftPos) + Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
				lftPos += Integer.BYTES;
			}

		} finally {

			if (fence != null) {
				releaseFence(fence);
			}

		}

	}

	/**
	 * Subtracts each right element from the left element at the same index, with int wrap-around.
	 * For example, Integer.MIN_VALUE minus 1 stores Integer.MAX_VALUE.
	 */
	@Override
	public void minus(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			IBlockVector<BufferIntegerVectorBlock> rght = ((IBlockVector<BufferIntegerVectorBlock>) right);
			IBlockVector<DirectIntegerVectorBlock> lft = ((IBlockVector<DirectIntegerVectorBlock>) left);
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			DirectIntegerVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			long lftPos = getPos(lftBlock, lftPosition, 2);

			for (int i = 0; i < rghtLen; i++) {
				UNSAFE.putInt(lftPos, UNSAFE.getInt(lftPos) - rghtBlock.readInt(rghtBlockAddr + i));
				lftPos += Integer.BYTES;
			}

		} finally {

			if (fence != null) {
				releaseFence(fence);
			}

		}

	}

	/**
	 * Subtracts only the positive right values. With left 5: a right value of 4 gives 1, and a
	 * right value of -3 subtracts 0 and leaves 5.
	 */
	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			IBlockVector<BufferIntegerVectorBlock> rght = ((IBlockVector<BufferIntegerVectorBlock>) right);
			IBlockVector<DirectIntegerVectorBlock> lft = ((IBlockVector<DirectIntegerVectorBlock>) left);
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			DirectIntegerVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			long lftPos = getPos(lftBlock, lftPosition, 2);

			for (int i = 0; i < rghtLen; i++) {
				UNSAFE.putInt(lftPos, UNSAFE.getInt(lftPos) - Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
				lftPos += Integer.BYTES;
			}

		} finally {

			if (fence != null) {
				releaseFence(fence);
			}

		}

	}

	/**
	 * Subtracts only the negative right values, which raises the left value. With left 5: a right
	 * value of -3 gives 8, and a right value of 4 leaves 5.
	 */
	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			IBlockVector<BufferIntegerVectorBlock> rght = ((IBlockVector<BufferIntegerVectorBlock>) right);
			IBlockVector<DirectIntegerVectorBlock> lft = ((IBlockVector<DirectIntegerVectorBlock>) left);
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			DirectIntegerVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			long lftPos = getPos(lftBlock, lftPosition, 2);

			for (int i = 0; i < rghtLen; i++) {
				UNSAFE.putInt(lftPos, UNSAFE.getInt(lftPos) - Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
				lftPos += Integer.BYTES;
			}

		} finally {

			if (fence != null) {
				releaseFence(fence);
			}

		}

	}

	/**
	 * Overwrites the first rghtLen left elements with the right elements and never reads the old
	 * left values. If the left vector is longer, its remaining elements keep their previous
	 * contents.
	 */
	@Override
	public void copyFrom(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			IBlockVector<BufferIntegerVectorBlock> rght = ((IBlockVector<BufferIntegerVectorBlock>) right);
			IBlockVector<DirectIntegerVectorBlock> lft = ((IBlockVector<DirectIntegerVectorBlock>) left);
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			DirectIntegerVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			long lftPos = getPos(lftBlock, lftPosition, 2);

			for (int i = 0; i < rghtLen; i++) {
				UNSAFE.putInt(lftPos, rghtBlock.readInt(rghtBlockAddr + i));
				lftPos += Integer.BYTES;
			}

		} finally {

			if (fence != null) {
				releaseFence(fence);
			}

		}

	}

	/**
	 * Compares element by element and stops at the first mismatch. Both vectors must have the same
	 * size.
	 */
	@Override
	public boolean equals(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			// The size check runs before the casts and the block lookups, so vectors of different
			// lengths return false without touching either block. The fence is still released in
			// finally.
			if (right.size() != left.size()) {
				return false;
			}
			IBlockVector<BufferIntegerVectorBlock> rght = ((IBlockVector<BufferIntegerVectorBlock>) right);
			IBlockVector<DirectIntegerVectorBlock> lft = ((IBlockVector<DirectIntegerVectorBlock>) left);
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			DirectIntegerVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			long lftPos = getPos(lftBlock, lftPosition, 2);

			for (int i = 0; i < rghtLen; i++) {
				// Each comparison reads the right value through readInt and the left value through
				// UNSAFE at the current address. The address advances only after a match.
				if (rghtBlock.readInt(rghtBlockAddr + i) != UNSAFE.getInt(lftPos)) {
					// Returning here still runs the finally block, so the fence is released on the
					// mismatch path too.
					return false;
				}
				lftPos += Integer.BYTES;
			}

		} finally {

			if (fence != null) {
				releaseFence(fence);
			}

		}

		// Reached only when every pair matched. Two empty vectors skip the loop and compare equal.
		return true;
	}

	/**
	 * Combines each left and right pair with the caller's operator and stores the result in the
	 * left element. Unlike the other operations, an invalid block pair does not start a retry loop
	 * here. The work is handed to slowApplyAsInt instead.
	 */
	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		Object fence = acquireFence();
		try {
			IBlockVector<BufferIntegerVectorBlock> rght = ((IBlockVector<BufferIntegerVectorBlock>) right);
			IBlockVector<DirectIntegerVectorBlock> lft = ((IBlockVector<DirectIntegerVectorBlock>) left);
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// slowApplyAsInt acquires its own fence while this method's fence is still held.
				// The outer fence is released by this method's finally block after the slow path
				// returns.
				slowApplyAsInt(left, right, operator);
				return;
			}

			DirectIntegerVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				slowApplyAsInt(left, right, operator);
				return;
			}

			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			long lftPos = getPos(lftBlock, lftPosition, 2);

			for (int i = 0; i < rghtLen; i++) {
				// The loop index i selects the right element, and lftPos is already positioned on
				// the matching left element. lftPos must advance by Integer.BYTES after each call.
				applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftPos);
				lftPos += Integer.BYTES;
			}

		} finally {

			if (fence != null) {
				releaseFence(fence);
			}

		}

	}

	/**
	 * Only int operators are supported for this pairing of block types. Every call to the long,
	 * double or float variant throws.
	 */
	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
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
	 * Slow path for applyAsInt. It repeats the same steps but waits for a valid block and position
	 * pair on each side by spinning on volatile reads, rather than giving up.
	 */
	protected void slowApplyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		Object fence = acquireFence();
		try {
			IBlockVector<BufferIntegerVectorBlock> rght = ((IBlockVector<BufferIntegerVectorBlock>) right);
			IBlockVector<DirectIntegerVectorBlock> lft = ((IBlockVector<DirectIntegerVectorBlock>) left);
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			DirectIntegerVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			long lftPos = getPos(lftBlock, lftPosition, 2);

			for (int i = 0; i < rghtLen; i++) {
				applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftPos);
				lftPos += Integer.BYTES;
			}

		} finally {

			if (fence != null) {
				releaseFence(fence);
			}

		}

	}

	/**
	 * Passes the current left value as the first operand and the right value at rghtBlockAddr + i
	 * as the second, then writes the result back at lftPos. For example, the operator (a, b) -> a
	 * - b with left 10 and right 3 stores 7. The caller must supply a valid left address and a
	 * validated right block.
	 */
	public static void applyOperation(int i, IntBinaryOperator operator, BufferIntegerVectorBlock rghtBlock,
			int rghtBlockAddr, long lftPos) {
		UNSAFE.putInt(lftPos,
				operator.applyAsInt(UNSAFE.getInt(lftPos), rghtBlock.readInt(rghtBlockAddr + i)));
	}

}
