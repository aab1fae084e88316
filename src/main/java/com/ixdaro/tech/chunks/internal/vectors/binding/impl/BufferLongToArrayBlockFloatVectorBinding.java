/*
 * Performs element-wise arithmetic that reads long values from a right-hand vector backed by a
 * BufferLongVectorBlock and accumulates or writes the results into a left-hand vector backed by an
 * ArrayFloatVector. Every operating method follows the same sequence: acquire a fence from the
 * superclass, cast both vectors to block vectors, check that the left vector can hold as many
 * elements as the right one has, resolve each vector to a block and position that pass validation,
 * turn those positions into in-block addresses, then loop over the right vector's length. The
 * fence is released in a finally block only when one was actually acquired. The custom-operator
 * path supports only the float variant, with a fast path that hands off to a retrying slow path.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.internal.vectors.buffer.impl.BufferLongVectorBlock;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayFloatVector;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Binds one specific pair of block types, so callers must pass a left vector whose block is an
 * ArrayFloatVector and a right vector whose block is a BufferLongVectorBlock.
 */
public class BufferLongToArrayBlockFloatVectorBinding extends AVectorBinding {

	/**
	 * Adds each right element to the element at the same offset in the left vector, so left[i]
	 * becomes left[i] + right[i] for i from 0 to the right vector's size minus one.
	 */
	@Override
	public void plus(final IVector left, final IVector right) {
		// The fence may be null; the finally block checks for that before releasing it.
		final Object fence = this.acquireFence();
		try {
			// The generic casts are unchecked. A wrong block type therefore surfaces as a
			// ClassCastException only when getBlock's result is assigned, not on this line.
			final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
			final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;
			final int rghtLen = rght.size();
			// The length comes from the right vector, and the left range starting at 0 is checked
			// before any write. A shorter left vector is therefore rejected before anything is
			// modified, while a longer one keeps its extra elements untouched.
			lft.checkIndex(0, rghtLen);

			// Get the left and right vectors
			BufferLongVectorBlock rghtBlock = rght.getBlock();
			// A cheap plain read is tried first; the retry loop runs only when the block and
			// position fail validation.
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					// Volatile reads are repeated until a consistent, valid block and position
					// pair is seen. There is no retry limit, so this spins for as long as
					// validation keeps failing.
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			ArrayFloatVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			// Compute the left and right access addresses
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			// The long position is reduced to an int address inside the block, and every loop
			// index is added to this base address.
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			// Do the computation
			for (int i = 0; i < rghtLen; ++i) {
				// With a size of zero the loop body never runs, but the fence is still acquired
				// and released.
				lftBlock.addFloat(lftBlockAddr + i, rghtBlock.readLong(rghtBlockAddr + i));
			}
		} finally {
			// Release runs even when a cast, the index check or a block read throws.
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the positive part of each right element, because Math.max(0L, v) clamps negatives
	 * to zero.
	 */
	@Override
	public void plusPositiveValues(final IVector left, final IVector right) {
		final Object fence = this.acquireFence();
		try {
			final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
			final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			// Get the left and right vectors
			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			ArrayFloatVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			// Compute the left and right access addresses
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			// Do the computation
			for (int i = 0; i < rghtLen; ++i) {
				// For right values 5 and -3, the left elements gain 5 and 0 respectively.
				lftBlock.addFloat(lftBlockAddr + i, Math.max(0L, rghtBlock.readLong(rghtBlockAddr + i)));
			}
		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the negative part of each right element, because Math.min(0L, v) clamps positives
	 * to zero.
	 */
	@Override
	public void plusNegativeValues(final IVector left, final IVector right) {
		final Object fence = this.acquireFence();
		try {
			final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
			final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			// Get the left and right vectors
			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			ArrayFloatVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			// Compute the left and right access addresses
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			// Do the computation
			for (int i = 0; i < rghtLen; ++i) {
				// For right values 5 and -3, the left elements gain 0 and -3 respectively.
				lftBlock.addFloat(lftBlockAddr + i, Math.min(0L, rghtBlock.readLong(rghtBlockAddr + i)));
			}
		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts each right element from the left element at the same offset by adding its
	 * negation.
	 */
	@Override
	public void minus(final IVector left, final IVector right) {
		final Object fence = this.acquireFence();
		try {
			final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
			final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			// Get the left and right vectors
			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			ArrayFloatVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			// Compute the left and right access addresses
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			// Do the computation
			for (int i = 0; i < rghtLen; ++i) {
				// The negation is done on the long, so Long.MIN_VALUE stays Long.MIN_VALUE through
				// overflow and gets added instead of subtracted.
				lftBlock.addFloat(lftBlockAddr + i, -rghtBlock.readLong(rghtBlockAddr + i));
			}
		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only the positive part of each right element.
	 */
	@Override
	public void minusPositiveValues(final IVector left, final IVector right) {
		final Object fence = this.acquireFence();
		try {
			final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
			final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			// Get the left and right vectors
			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			ArrayFloatVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			// Compute the left and right access addresses
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			// Do the computation
			for (int i = 0; i < rghtLen; ++i) {
				// A right value of 5 adds -5 to the left element, and a value of -3 clamps to 0
				// and leaves the left element unchanged.
				lftBlock.addFloat(lftBlockAddr + i, -Math.max(0L, rghtBlock.readLong(rghtBlockAddr + i)));
			}
		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only the negative part of each right element, which increases the left element by
	 * the magnitude of any negative right value.
	 */
	@Override
	public void minusNegativeValues(final IVector left, final IVector right) {
		final Object fence = this.acquireFence();
		try {
			final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
			final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			// Get the left and right vectors
			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			ArrayFloatVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			// Compute the left and right access addresses
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			// Do the computation
			for (int i = 0; i < rghtLen; ++i) {
				// A right value of -3 becomes -(-3), so 3 is added, while a value of 5 clamps to
				// 0. Long.MIN_VALUE overflows on negation and stays negative.
				lftBlock.addFloat(lftBlockAddr + i, -Math.min(0L, rghtBlock.readLong(rghtBlockAddr + i)));
			}
		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	/**
	 * Overwrites the first size elements of the left vector with the right values instead of
	 * accumulating. Left elements beyond that range are kept.
	 */
	@Override
	public void copyFrom(final IVector left, final IVector right) {
		final Object fence = this.acquireFence();
		try {
			final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
			final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			// Get the left and right vectors
			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			ArrayFloatVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			// Compute the left and right access addresses
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			// Do the computation
			for (int i = 0; i < rghtLen; ++i) {
				// writeFloat replaces the stored value, unlike the addFloat calls used by the
				// arithmetic methods.
				lftBlock.writeFloat(lftBlockAddr + i, rghtBlock.readLong(rghtBlockAddr + i));
			}
		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	@Override
	public boolean equals(final IVector left, final IVector right) {
		return false;
	}

	/**
	 * Among the custom-operator methods, only applyAsFloat is supported for this pair of types.
	 * The int, long and double variants always throw.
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
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Replaces each left element with operator(left[i], right[i]). It first tries a single plain
	 * read of both blocks and switches to the slow path when either read fails validation.
	 */
	@Override
	public void applyAsFloat(final IVector left, final IVector right, final FloatBinaryOperator operator) {
		final Object fence = this.acquireFence();
		try {
			final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
			final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			// Get the left and right vectors
			final BufferLongVectorBlock rghtBlock = rght.getBlock();
			final long rghtPosition = rght.getPosition();
			// Unlike the other methods, this path does not retry here. Retrying is left to
			// slowApplyAsFloat, which takes its own fence while this method still holds the outer
			// one.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// Fall back to the slow path, which re-reads the block with
				// volatile reads until it is valid.
				this.slowApplyAsFloat(left, right, operator);
				// Returning from inside the try still runs the finally block, so the outer fence
				// is released after the slow path has released its own.
				return;
			}
			final ArrayFloatVector lftBlock = lft.getBlock();
			final long lftPosition = lft.getPosition();
			// Reaching this point means no element has been processed yet. The slow path can
			// therefore redo everything from the start, re-reading the right block as well,
			// without applying the operator twice.
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				// Fall back to the slow path, which re-reads the block with
				// volatile reads until it is valid.
				this.slowApplyAsFloat(left, right, operator);
				return;
			}

			// Compute the left and right access addresses
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			// Do the computation
			for (int i = 0; i < rghtLen; ++i) {
				// Each element is read, combined and written back before the next index is
				// processed, so the operator only ever sees the current left value at that offset.
				applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
			}
		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}

	}

	/**
	 * Takes the same steps as the fast path, but retries block and position resolution with
	 * volatile reads until both vectors validate. It acquires its own fence, so it can also be
	 * called directly.
	 */
	protected void slowApplyAsFloat(final IVector left, final IVector right, final FloatBinaryOperator operator) {
		final Object fence = this.acquireFence();
		try {
			final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
			final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			// Get the left and right vectors
			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			ArrayFloatVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			// Compute the left and right access addresses
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			// Do the computation
			for (int i = 0; i < rghtLen; ++i) {
				applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
			}
		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	/**
	 * Applies the operator to the single pair at offset i. The current left float is the
	 * operator's first argument and the right long is the second, and the result is stored back
	 * into the left block at that offset.
	 */
	public static void applyOperation(
			final int i,
			final FloatBinaryOperator operator,
			final BufferLongVectorBlock rghtBlock,
			final int rghtBlockAddr,
			final ArrayFloatVector lftBlock,
			final int lftBlockAddr) {
		// The read of the left element and the write of the result both use lftBlockAddr + i, so
		// this is a read-modify-write on that single slot.
		lftBlock.
				writeFloat(lftBlockAddr + i, operator.applyAsFloat(lftBlock.readFloat(lftBlockAddr + i), rghtBlock.readLong(rghtBlockAddr + i)));
	}
}
