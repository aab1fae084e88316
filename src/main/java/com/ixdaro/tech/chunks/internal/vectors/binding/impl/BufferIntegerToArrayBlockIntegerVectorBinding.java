/*
 * Adds, subtracts, copies, compares or combines int elements from a buffer-backed block vector
 * (the right operand) into an array-backed block vector (the left operand), element by element
 * from index 0 up to the right operand's size. Every operation follows the same sequence: acquire
 * a fence, cast both operands, check the left vector's range, obtain a validated block/position
 * pair for each side, convert the positions to in-block addresses, loop, and release the fence in
 * a finally block. applyAsInt differs only in that it hands off to slowApplyAsInt instead of
 * spinning when the first read fails validation. Only the int operator variant is supported.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.internal.vectors.buffer.impl.BufferIntegerVectorBlock;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayIntegerVector;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Binding between a buffer-backed integer block vector (right operand) and an array-backed integer block vector
 * (left operand, modified in place). Block and position are re-read through their volatile accessors until they
 * form a consistent pair.
 */
public class BufferIntegerToArrayBlockIntegerVectorBinding extends AVectorBinding {
	/**
	 * Adds each right element to the matching left element in place. For example, left {10, 10}
	 * plus right {3, -2} becomes {13, 8}.
	 */
	@Override
	public void plus(final IVector left, final IVector right) {
		// The fence may be null, which is why the finally block checks before releasing. It is
		// held across all reads and writes below.
		final Object fence = this.acquireFence();
		try {
			final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			final IBlockVector<ArrayIntegerVector> lft = (IBlockVector<ArrayIntegerVector>) left;
			final int rghtLen = rght.size();
			// The left range is checked against the right operand's length before any element is
			// read or written. Only the first rghtLen elements of left are touched, so a longer
			// left keeps its tail unchanged.
			lft.checkIndex(0, rghtLen);

			// The cheap non-volatile accessors are tried first. Only when validateBlock rejects
			// that pair are block and position re-read together through the volatile accessors,
			// spinning without bound until validateBlock accepts them. A block and position from
			// different reads are never combined.
			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {}
			}

			// The same validation is applied to the left side separately, so each operand's block
			// is paired only with its own position.
			ArrayIntegerVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {}
			}

			// The long positions are reduced by getBlockPosition to int offsets within their
			// blocks. Element i then lives at offset + i on each side.
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; i++) {
				// addInt accumulates into the existing left value rather than overwriting it.
				lftBlock.addInt(lftBlockAddr + i, rghtBlock.readInt(rghtBlockAddr + i));
			}
		}
		finally {
			// The fence is released only if acquireFence returned one. This runs even when a cast,
			// checkIndex or a block access throws.
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the positive part of each right element, since Math.max(0, v) maps negatives to 0.
	 * For example, left {10, 10} with right {3, -2} becomes {13, 10}.
	 */
	@Override
	public void plusPositiveValues(final IVector left, final IVector right) {
		final Object fence = this.acquireFence();
		try {
			final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			final IBlockVector<ArrayIntegerVector> lft = (IBlockVector<ArrayIntegerVector>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {}
			}

			ArrayIntegerVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {}
			}

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; i++) {
				lftBlock.addInt(lftBlockAddr + i, Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
			}
		}
		finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the negative part of each right element, since Math.min(0, v) maps positives to 0.
	 * For example, left {10, 10} with right {3, -2} becomes {10, 8}.
	 */
	@Override
	public void plusNegativeValues(final IVector left, final IVector right) {
		final Object fence = this.acquireFence();
		try {
			final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			final IBlockVector<ArrayIntegerVector> lft = (IBlockVector<ArrayIntegerVector>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {}
			}

			ArrayIntegerVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {}
			}

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; i++) {
				lftBlock.addInt(lftBlockAddr + i, Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
			}
		}
		finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts by adding the negated right element. For example, left {10, 10} with right {3, -2}
	 * becomes {7, 12}. Negating Integer.MIN_VALUE yields Integer.MIN_VALUE under Java int
	 * arithmetic.
	 */
	@Override
	public void minus(final IVector left, final IVector right) {
		final Object fence = this.acquireFence();
		try {
			final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			final IBlockVector<ArrayIntegerVector> lft = (IBlockVector<ArrayIntegerVector>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {}
			}

			ArrayIntegerVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {}
			}

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; i++) {
				lftBlock.addInt(lftBlockAddr + i, -rghtBlock.readInt(rghtBlockAddr + i));
			}
		}
		finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only the positive part of each right element. For example, left {10, 10} with
	 * right {3, -2} becomes {7, 10}.
	 */
	@Override
	public void minusPositiveValues(final IVector left, final IVector right) {
		final Object fence = this.acquireFence();
		try {
			final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			final IBlockVector<ArrayIntegerVector> lft = (IBlockVector<ArrayIntegerVector>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {}
			}

			ArrayIntegerVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {}
			}

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; i++) {
				lftBlock.addInt(lftBlockAddr + i, -Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
			}
		}
		finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only the negative part, which raises left wherever right is negative. For example,
	 * -Math.min(0, -2) = 2, so left {10, 10} with right {3, -2} becomes {10, 12}.
	 */
	@Override
	public void minusNegativeValues(final IVector left, final IVector right) {
		final Object fence = this.acquireFence();
		try {
			final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			final IBlockVector<ArrayIntegerVector> lft = (IBlockVector<ArrayIntegerVector>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {}
			}

			ArrayIntegerVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {}
			}

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; i++) {
				lftBlock.addInt(lftBlockAddr + i, -Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
			}
		}
		finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	/**
	 * Overwrites left elements with right elements through writeInt instead of accumulating.
	 */
	@Override
	public void copyFrom(final IVector left, final IVector right) {
		final Object fence = this.acquireFence();
		try {
			final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			final IBlockVector<ArrayIntegerVector> lft = (IBlockVector<ArrayIntegerVector>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {}
			}

			ArrayIntegerVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {}
			}

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; i++) {
				lftBlock.writeInt(lftBlockAddr + i, rghtBlock.readInt(rghtBlockAddr + i));
			}
		}
		finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	/**
	 * Returns true when both sizes match and every element pair is equal. Two empty vectors
	 * compare equal because the loop body never runs.
	 */
	@Override
	public boolean equals(final IVector left, final IVector right) {
		final Object fence = this.acquireFence();
		try {
			// The sizes are compared before the casts, so vectors of different lengths return
			// false without any block being read.
			if (right.size() != left.size()) {
				return false;
			}

			final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			final IBlockVector<ArrayIntegerVector> lft = (IBlockVector<ArrayIntegerVector>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {}
			}

			ArrayIntegerVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {}
			}

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; i++) {
				// Returns at the first mismatch. The finally block still releases the fence on
				// this early exit.
				if (rghtBlock.readInt(rghtBlockAddr + i) != lftBlock.readInt(lftBlockAddr + i)) {
					return false;
				}
			}
			return true;
		}
		finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}


	/**
	 * Writes operator(leftValue, rightValue) into each left element. Unlike the other operations,
	 * an invalid first read gives up immediately and defers to slowApplyAsInt instead of spinning
	 * here.
	 */
	@Override
	public void applyAsInt(final IVector left, final IVector right, final IntBinaryOperator operator) {
		final Object fence = this.acquireFence();
		try {
			final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			final IBlockVector<ArrayIntegerVector> lft = (IBlockVector<ArrayIntegerVector>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// No element has been written at this point, so slowApplyAsInt can redo the whole
				// operation from index 0 without applying the operator twice. It acquires its own
				// fence while this one is still held, and this method's finally block releases the
				// outer fence afterward.
				this.slowApplyAsInt(left, right, operator);
				return;
			}

			ArrayIntegerVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				// The left check happens after the right block is validated but still before the
				// loop, so restarting from scratch remains free of partial writes.
				this.slowApplyAsInt(left, right, operator);
				return;
			}

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; i++) {
				applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
			}
		}
		finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	/**
	 * Only int operators are supported by this binding. The long, double and float variants always
	 * throw UnsupportedOperationException.
	 */
	@Override
	public void applyAsLong(final IVector left, final IVector right, final LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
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
	 * Fallback of {@link #applyAsInt} used when a block could not be validated on the first read: spins on the
	 * volatile accessors until a consistent block is obtained.
	 */
	protected void slowApplyAsInt(final IVector left, final IVector right, final IntBinaryOperator operator) {
		// The casts, the range check and both block reads start again from scratch, because the
		// caller's plain reads were discarded.
		final Object fence = this.acquireFence();
		try {
			final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			final IBlockVector<ArrayIntegerVector> lft = (IBlockVector<ArrayIntegerVector>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// The volatile re-read loops are the same as in the arithmetic methods. This path
			// spins until each side validates instead of falling back again.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {}
			}

			ArrayIntegerVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {}
			}

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; i++) {
				applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
			}
		}
		finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	/**
	 * The left element is passed as the operator's first argument and the right element as its
	 * second. The result replaces the left element. For example, with (a, b) -> a * b, left 4 and
	 * right 3 store 12 at lftBlockAddr + i.
	 */
	public static void applyOperation(final int i, final IntBinaryOperator operator, final BufferIntegerVectorBlock rghtBlock, final int rghtBlockAddr, final ArrayIntegerVector lftBlock, final int lftBlockAddr) {
		lftBlock.writeInt(lftBlockAddr + i, operator.applyAsInt(lftBlock.readInt(lftBlockAddr + i), rghtBlock.readInt(rghtBlockAddr + i)));
	}
}
