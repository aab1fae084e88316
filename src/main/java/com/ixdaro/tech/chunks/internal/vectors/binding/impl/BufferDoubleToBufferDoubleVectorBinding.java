/*
 * Performs element-wise, in-place operations between two double vectors stored in buffer blocks:
 * adding, subtracting or copying right into left, comparing them, and applying a double operator
 * whose result goes into left. Every operation takes a fence from the base binding and releases it
 * in a finally block if one was returned. Operations that read blocks cast both arguments to block
 * vectors, check left against right's length, and resolve each vector's block and position. If the
 * plain read fails validation, they spin on volatile reads. Positions are then turned into block
 * base addresses, and elements are walked one at a time over right's length. The int, long and
 * float operator variants throw instead.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.internal.vectors.buffer.impl.BufferDoubleVectorBlock;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Specialized binding between two {@link BufferDoubleVectorBlock}-backed vectors.
 */
public class BufferDoubleToBufferDoubleVectorBinding extends AVectorBinding {

	/**
	 * Adds each element of right into the matching element of left, over right's length, and
	 * leaves right unchanged.
	 */
	@Override
	public void plus(IVector left, IVector right) {
		// A fence is requested before any cast or read; the finally block releases it only when it
		// is non-null, so a null return means nothing was taken and nothing has to be given back.
		Object fence = acquireFence();
		try {
			// Unchecked casts: both arguments must be block vectors over buffer double blocks, or
			// a ClassCastException is thrown before any element is touched.
			final IBlockVector<BufferDoubleVectorBlock> rght = (IBlockVector<BufferDoubleVectorBlock>) right;
			final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
			final int rghtLen = rght.size();
			// Left is checked over the range from 0 to right's length because the loop below
			// writes that many left elements; a shorter left must be rejected here, before any
			// write.
			lft.checkIndex(0, rghtLen); // CAN be optimized
			BufferDoubleVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// The cheap plain read of block and position is tried first. Only when that pair fails
			// validation does the loop re-read both through volatile getters, and it keeps
			// re-reading until a consistent pair is seen. Both are re-read on each pass so the
			// block and position always come from the same read.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
						rghtPosition = rght.getPositionVolatile())) {
				}
			}
			// Left is resolved the same way, independently of right, so each vector may need its
			// own spin.
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
						lftPosition = lft.getPositionVolatile())) {
				}
			}
			// Each long position is reduced to an int base address inside its block; element i of
			// a vector then sits at base + i.
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			// FIXME use vector api
			int i = 0;
			for (; i < rghtLen; i++) {
				// addDouble accumulates, so left[i] becomes left[i] + right[i]; for example, 1.5
				// plus 2.0 stores 3.5.
				lftBlock.addDouble(lftBlockAddr + i, rghtBlock.readDouble(rghtBlockAddr + i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}
	
	/**
	 * Adds only the positive part of each right element to left, using the same resolution steps
	 * as plus.
	 */
	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			final IBlockVector<BufferDoubleVectorBlock> rght = (IBlockVector<BufferDoubleVectorBlock>) right;
			final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen); // CAN be optimized
			BufferDoubleVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
						rghtPosition = rght.getPositionVolatile())) {
				}
			}
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
						lftPosition = lft.getPositionVolatile())) {
				}
			}
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			//FIXME use vector api
			int i = 0;
			for (; i < rghtLen; i++) {
				// Math.max clamps negatives to zero: a right value of -2.5 adds 0.0 and 3.0 adds
				// 3.0.
				lftBlock.addDouble(lftBlockAddr + i, Math.max(0.0D, rghtBlock.readDouble(rghtBlockAddr + i)));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}
	
	/**
	 * Adds only the negative part of each right element to left, using the same resolution steps
	 * as plus.
	 */
	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			final IBlockVector<BufferDoubleVectorBlock> rght = (IBlockVector<BufferDoubleVectorBlock>) right;
			final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen); // CAN be optimized
			BufferDoubleVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
						rghtPosition = rght.getPositionVolatile())) {
				}
			}
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
						lftPosition = lft.getPositionVolatile())) {
				}
			}
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			// FIXME use vector api
			int i = 0;
			for (; i < rghtLen; i++) {
				// Math.min keeps negatives and turns positives into zero: -2.5 adds -2.5, while
				// 3.0 adds 0.0.
				lftBlock.addDouble(lftBlockAddr + i, Math.min(0.0D, rghtBlock.readDouble(rghtBlockAddr + i)));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts right from left element-wise by adding the negation of each right element.
	 */
	@Override
	public void minus(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			final IBlockVector<BufferDoubleVectorBlock> rght = (IBlockVector<BufferDoubleVectorBlock>) right;
			final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen); // CAN be optimized
			BufferDoubleVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
						rghtPosition = rght.getPositionVolatile())) {
				}
			}
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
						lftPosition = lft.getPositionVolatile())) {
				}
			}
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			// FIXME use vector api
			int i = 0;
			for (; i < rghtLen; i++) {
				// Negating before addDouble gives left[i] - right[i]; left 5.0 with right 2.0
				// becomes 3.0.
				lftBlock.addDouble(lftBlockAddr + i, -rghtBlock.readDouble(rghtBlockAddr + i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}
	
	/**
	 * Subtracts only the positive part of each right element from left.
	 */
	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			final IBlockVector<BufferDoubleVectorBlock> rght = (IBlockVector<BufferDoubleVectorBlock>) right;
			final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
			final int rghtLen = rght.size();
			
			lft.checkIndex(0, rghtLen); // CAN be optimized
			BufferDoubleVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
						rghtPosition = rght.getPositionVolatile())) {
				}
			}
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
						lftPosition = lft.getPositionVolatile())) {
				}
			}
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			// FIXME use vector api
			int i = 0;
			for (; i < rghtLen; i++) {
				// The value is clamped, then negated: right 4.0 adds -4.0, and right -1.0 adds
				// -0.0, which leaves a nonzero left unchanged.
				lftBlock.addDouble(lftBlockAddr + i, -Math.max(0.0D, rghtBlock.readDouble(rghtBlockAddr + i)));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}
	
	/**
	 * Subtracts only the negative part of each right element, which raises left by the size of
	 * each negative right value.
	 */
	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			final IBlockVector<BufferDoubleVectorBlock> rght = (IBlockVector<BufferDoubleVectorBlock>) right;
			final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen); // CAN be optimized
			BufferDoubleVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
						rghtPosition = rght.getPositionVolatile())) {
				}
			}
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
						lftPosition = lft.getPositionVolatile())) {
				}
			}
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			//FIXME use vector api
			int i = 0;
			for (; i < rghtLen; i++) {
				// -min(0, x) turns a negative into its magnitude: right -2.5 adds 2.5, and right
				// 3.0 adds -0.0.
				lftBlock.addDouble(lftBlockAddr + i, -Math.min(0.0D, rghtBlock.readDouble(rghtBlockAddr + i)));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Overwrites the first right-length elements of left with right's values; left elements beyond
	 * that length are not touched.
	 */
	@Override
	public void copyFrom(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			final IBlockVector<BufferDoubleVectorBlock> rght = (IBlockVector<BufferDoubleVectorBlock>) right;
			final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen); // CAN be optimized
			BufferDoubleVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
						rghtPosition = rght.getPositionVolatile())) {
				}
			}
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
						lftPosition = lft.getPositionVolatile())) {
				}
			}
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			// FIXME use vector api
			int i = 0;
			for (; i < rghtLen; i++) {
				// writeDouble replaces the value rather than accumulating, unlike the arithmetic
				// methods.
				lftBlock.writeDouble(lftBlockAddr + i, rghtBlock.readDouble(rghtBlockAddr + i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Compares the two vectors element by element after requiring equal sizes.
	 */
	@Override
	public boolean equals(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			// The size check runs before the casts and block resolution, so vectors of different
			// lengths return false without reading any block; the finally block still releases the
			// fence.
			if (right.size() != left.size()) {
				return false;
			}
			final IBlockVector<BufferDoubleVectorBlock> rght = (IBlockVector<BufferDoubleVectorBlock>) right;
			final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen); // CAN be optimized
			BufferDoubleVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
						rghtPosition = rght.getPositionVolatile())) {
				}
			}
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
						lftPosition = lft.getPositionVolatile())) {
				}
			}
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			// FIXME use vector api
			for (int i = 0; i < rghtLen; i++) {
				// Comparing bit patterns rather than using == means all NaNs count as equal to
				// each other, since doubleToLongBits canonicalizes NaN, while 0.0 and -0.0 count
				// as different.
				if (Double.doubleToLongBits(rghtBlock.readDouble(rghtBlockAddr + i)) != Double
						.doubleToLongBits(lftBlock.readDouble(lftBlockAddr + i))) {
					// Returns at the first mismatch; later elements are not read.
					return false;
				}
			}
			return true;
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Int, long and float operators are not supported by this binding; only applyAsDouble performs
	 * work.
	 */
	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Applies operator to each element pair and stores the result in left. It differs from the
	 * other methods on a failed plain validation: it delegates to slowApplyAsDouble instead of
	 * spinning inline.
	 */
	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		Object fence = acquireFence();
		try {
			final IBlockVector<BufferDoubleVectorBlock> rght = (IBlockVector<BufferDoubleVectorBlock>) right;
			final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen); // CAN be optimized
			BufferDoubleVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// slowApplyAsDouble requests its own fence while this one is still held, and
				// redoes the casts, check and resolution from scratch. After it returns, this
				// method's finally block releases the outer fence.
				slowApplyAsDouble(left, right, operator);
				return;
			}
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			// The right block has already validated at this point, but the slow path re-resolves
			// both vectors, so a left failure still restarts the whole operation there.
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				slowApplyAsDouble(left, right, operator);
				return;
			}
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			// FIXME use vector api
			int i = 0;
			for (; i < rghtLen; i++) {
				// The loop is shared with the slow path through applyOperation, so both paths
				// compute identical results.
				applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * The fallback for applyAsDouble. It resolves both blocks with the volatile spin used by the
	 * other methods, then applies the operator element by element.
	 */
	protected void slowApplyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		Object fence = acquireFence();
		try {
			final IBlockVector<BufferDoubleVectorBlock> rght = (IBlockVector<BufferDoubleVectorBlock>) right;
			final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen); // CAN be optimized
			BufferDoubleVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
						rghtPosition = rght.getPositionVolatile())) {
				}
			}
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
						lftPosition = lft.getPositionVolatile())) {
				}
			}
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			int i = 0;
			for (; i < rghtLen; i++) {
				applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Computes one element: left[i] = operator(left[i], right[i]), with left's current value
	 * always passed first. For example, with (a, b) -> a - b, left 7.0 and right 2.0 store 5.0.
	 */
	public static void applyOperation(
			final int i,
			DoubleBinaryOperator operator,
			final BufferDoubleVectorBlock rghtBlock,
			final int rghtBlockAddr,
			final BufferDoubleVectorBlock lftBlock,
			final int lftBlockAddr) {
		// Left is read before right and both reads happen before the write, so an operator that
		// ignores its first argument turns this into a copy of right.
		lftBlock
				.writeDouble(
						lftBlockAddr + i,
						operator.applyAsDouble(
								lftBlock.readDouble(lftBlockAddr + i),
								rghtBlock.readDouble(rghtBlockAddr + i)));
	}
}
