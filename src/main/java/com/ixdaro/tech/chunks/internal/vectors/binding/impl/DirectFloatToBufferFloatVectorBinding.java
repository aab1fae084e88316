/*
 * Implements element-wise add, subtract, copy, equality and float-operator updates where the left
 * vector is a buffer float block vector and the right is a direct float block vector, with results
 * always stored into the left. Each implemented operation acquires a fence, casts both vectors,
 * bounds-checks the left against the right's size, then obtains a validated block and position for
 * each side before looping over the right's elements. Right elements are read straight from memory
 * through UNSAFE at a raw address that advances four bytes per float. Left elements are addressed
 * by element index through the block's own read, write and add methods. The fence is released in a
 * finally block, so early returns and exceptions also release it.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.internal.vectors.buffer.impl.BufferFloatVectorBlock;
import com.ixdaro.tech.chunks.internal.vectors.direct.impl.DirectFloatVectorBlock;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Binding implementation between a {@link DirectFloatVectorBlock} and a {@link
 * BufferFloatVectorBlock}.
 */
public class DirectFloatToBufferFloatVectorBinding extends AVectorBinding {
	/**
	 * Adds each right element into the left element at the same index; only the first rghtLen left
	 * elements are touched, so any left elements beyond the right's length keep their values.
	 */
	@Override
	public void plus(final IVector left, final IVector right) {
		// The fence may be null, which is why every finally block releases it only when it is
		// non-null.
		final Object fence = this.acquireFence();
		try {
			final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
			final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
			// The right vector's size drives every loop, and the left is bounds-checked for that
			// span before any memory is read or written.
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// Plain reads are tried first as the cheap path; if validateBlock rejects the pair,
			// both block and position are re-read with volatile reads until validateBlock accepts
			// them, so the loop never uses a rejected block and position.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
						rghtPosition = rght.getPositionVolatile()))
					;
			}
			// The left side gets the same validate-then-spin treatment as the right, independently
			// of it.
			BufferFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
						lftPosition = lft.getPositionVolatile()))
					;
			}
			// getPos turns the right's block and position into a raw memory address that is handed
			// straight to UNSAFE.getFloat.
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			// The left is indexed by element, so i is added directly; for example, with
			// lftBlockAddr 10 and i 3, element 13 is updated while the right address has moved 12
			// bytes from its start.
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				lftBlock.addFloat(lftBlockAddr + i, UNSAFE.getFloat(rghtPos));
				rghtPos += 4L;
			}
		} finally {
			if (fence != null)
				this.releaseFence(fence);
		}
	}

	/**
	 * Adds only the positive part of each right element; for example, right [-2, 3] adds [0, 3] to
	 * the left.
	 */
	@Override
	public void plusPositiveValues(final IVector left, final IVector right) {
		final Object fence = this.acquireFence();
		try {
			final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
			final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
						rghtPosition = rght.getPositionVolatile()))
					;
			}
			BufferFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
						lftPosition = lft.getPositionVolatile()))
					;
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				// Math.max returns NaN when the right element is NaN, so a NaN still reaches the
				// left despite the clamp.
				lftBlock.addFloat(lftBlockAddr + i, Math.max(0F, UNSAFE.getFloat(rghtPos)));
				rghtPos += 4L;
			}
		} finally {
			if (fence != null)
				this.releaseFence(fence);
		}
	}

	/**
	 * Adds only the negative part of each right element; for example, right [-2, 3] adds [-2, 0]
	 * to the left.
	 */
	@Override
	public void plusNegativeValues(final IVector left, final IVector right) {
		final Object fence = this.acquireFence();
		try {
			final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
			final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
						rghtPosition = rght.getPositionVolatile()))
					;
			}
			BufferFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
						lftPosition = lft.getPositionVolatile()))
					;
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				lftBlock.addFloat(lftBlockAddr + i, Math.min(0F, UNSAFE.getFloat(rghtPos)));
				rghtPos += 4L;
			}
		} finally {
			if (fence != null)
				this.releaseFence(fence);
		}
	}

	/**
	 * Subtracts right from left by adding the negated right element, so left [5, 5] minus right
	 * [2, -1] becomes [3, 6].
	 */
	@Override
	public void minus(final IVector left, final IVector right) {
		final Object fence = this.acquireFence();
		try {
			final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
			final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
						rghtPosition = rght.getPositionVolatile()))
					;
			}
			BufferFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
						lftPosition = lft.getPositionVolatile()))
					;
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				lftBlock.addFloat(lftBlockAddr + i, -UNSAFE.getFloat(rghtPos));
				rghtPos += 4L;
			}
		} finally {
			if (fence != null)
				this.releaseFence(fence);
		}
	}

	/**
	 * Subtracts only the positive part of each right element; for example, right [-2, 3] lowers
	 * the left by [0, 3].
	 */
	@Override
	public void minusPositiveValues(final IVector left, final IVector right) {
		final Object fence = this.acquireFence();
		try {
			final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
			final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
						rghtPosition = rght.getPositionVolatile()))
					;
			}
			BufferFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
						lftPosition = lft.getPositionVolatile()))
					;
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				lftBlock.addFloat(lftBlockAddr + i, -Math.max(0F, UNSAFE.getFloat(rghtPos)));
				rghtPos += 4L;
			}
		} finally {
			if (fence != null)
				this.releaseFence(fence);
		}
	}

	/**
	 * Subtracts only the negative part of each right element, which raises the left; for example,
	 * right [-2, 3] gives -min(0, -2) = 2 added to the first element and -0.0 added to the second,
	 * leaving it unchanged.
	 */
	@Override
	public void minusNegativeValues(final IVector left, final IVector right) {
		final Object fence = this.acquireFence();
		try {
			final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
			final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
						rghtPosition = rght.getPositionVolatile()))
					;
			}
			BufferFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
						lftPosition = lft.getPositionVolatile()))
					;
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				lftBlock.addFloat(lftBlockAddr + i, -Math.min(0F, UNSAFE.getFloat(rghtPos)));
				rghtPos += 4L;
			}
		} finally {
			if (fence != null)
				this.releaseFence(fence);
		}
	}

	/**
	 * Overwrites the first rghtLen left elements with the right's values using writeFloat instead
	 * of accumulating with addFloat.
	 */
	@Override
	public void copyFrom(final IVector left, final IVector right) {
		final Object fence = this.acquireFence();
		try {
			final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
			final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
						rghtPosition = rght.getPositionVolatile()))
					;
			}
			BufferFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
						lftPosition = lft.getPositionVolatile()))
					;
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				lftBlock.writeFloat(lftBlockAddr + i, UNSAFE.getFloat(rghtPos));
				rghtPos += 4L;
			}
		} finally {
			if (fence != null)
				this.releaseFence(fence);
		}
	}

	/**
	 * Reports whether both vectors hold the same float bit patterns at every index.
	 */
	@Override
	public boolean equals(final IVector left, final IVector right) {
		final Object fence = this.acquireFence();
		try {
			// Sizes are compared before the casts, so vectors of different lengths return false
			// without reading any element.
			if (right.size() != left.size()) {
				return false;
			}
			final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
			final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
						rghtPosition = rght.getPositionVolatile()))
					;
			}
			BufferFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
						lftPosition = lft.getPositionVolatile()))
					;
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				// Comparing floatToIntBits values makes NaN equal to NaN and treats 0.0 and -0.0
				// as different, unlike the == operator.
				if (Float.floatToIntBits(UNSAFE.getFloat(rghtPos))
						!= Float.floatToIntBits(lftBlock.readFloat(lftBlockAddr + i))) {
					// Returning from inside the try still runs the finally block, so the fence is
					// released on a mismatch too.
					return false;
				}
				rghtPos += 4L;
			}
		} finally {
			if (fence != null)
				this.releaseFence(fence);
		}
		return true;
	}

	/**
	 * Only float operators are supported by this binding; the int, long and double variants throw
	 * UnsupportedOperationException.
	 */
	@Override
	public void applyAsInt(final IVector left, final IVector right, final IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class "
				+ this.getClass().getName());
	}

	@Override
	public void applyAsLong(
			final IVector left,
			final IVector right,
			final LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class "
				+ this.getClass().getName());
	}

	@Override
	public void applyAsDouble(
			final IVector left,
			final IVector right,
			final DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class "
				+ this.getClass().getName());
	}

	/**
	 * Replaces each left element with operator(left element, right element), reading the left
	 * element before the write.
	 */
	@Override
	public void applyAsFloat(
			final IVector left,
			final IVector right,
			final FloatBinaryOperator operator) {
		final Object fence = this.acquireFence();
		try {
			final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
			final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// Instead of spinning inline, a failed plain-read validation on either side hands the
			// whole call to slowApplyAsFloat. That path acquires its own fence while this one is
			// still held, and this one is released by the finally after the delegate returns.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				this.slowApplyAsFloat(left, right, operator);
				return;
			}
			// These are final because the fast path never re-reads them; any failure goes to the
			// slow path instead.
			final BufferFloatVectorBlock lftBlock = lft.getBlock();
			final long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				this.slowApplyAsFloat(left, right, operator);
				return;
			}
			// At this point both plain-read pairs have passed validation, so the loop runs on them
			// directly.
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				applyOperation(i, operator, rghtPos, lftBlock, lftBlockAddr);
				rghtPos += 4L;
			}
		} finally {
			if (fence != null)
				this.releaseFence(fence);
		}
	}

	/**
	 * Retry path for applyAsFloat: it redoes the bounds check and re-reads both sides from
	 * scratch, spinning on volatile reads until each pair validates, then applies the operator
	 * over every element as in the fast path.
	 */
	protected void slowApplyAsFloat(
			final IVector left,
			final IVector right,
			final FloatBinaryOperator operator) {
		final Object fence = this.acquireFence();
		try {
			final IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
			final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
						rghtPosition = rght.getPositionVolatile()))
					;
			}
			BufferFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
						lftPosition = lft.getPositionVolatile()))
					;
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				applyOperation(i, operator, rghtPos, lftBlock, lftBlockAddr);
				rghtPos += 4L;
			}
		} finally {
			if (fence != null)
				this.releaseFence(fence);
		}
	}

	/**
	 * Applies the operator to one element with the left value as its first argument and writes the
	 * result back into the left; for example, with (a, b) -> a - b, left 7 and right 2, the left
	 * element becomes 5. rghtPos must already point at the right element for index i.
	 */
	public static void applyOperation(
			final int i,
			final FloatBinaryOperator operator,
			final long rghtPos,
			final BufferFloatVectorBlock lftBlock,
			final int lftBlockAddr) {
		lftBlock.writeFloat(lftBlockAddr + i,
				operator.applyAsFloat(lftBlock.readFloat(lftBlockAddr + i),
						UNSAFE.getFloat(rghtPos)));
	}
}
