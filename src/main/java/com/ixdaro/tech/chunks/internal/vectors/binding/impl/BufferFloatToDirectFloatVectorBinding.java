/*
 * Adds, subtracts, copies, compares and applies float operators element by element from a
 * buffer-backed float vector (right) into an off-heap float vector (left). Every operation follows
 * the same path: take a fence, look up each vector's current block and position, re-read them with
 * volatile reads until the pair validates, then loop over the right's length. In that loop the
 * right is read through the block's readFloat method and the left is read and written by raw
 * address through UNSAFE. The left vector is always the one modified, and the fence is released in
 * a finally block whether the loop finishes or throws.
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
 * Implementation of vector binding of a {@link BufferFloatVectorBlock float} value array against a {@link
 * DirectFloatVectorBlock float} value array.
 */
public class BufferFloatToDirectFloatVectorBinding extends AVectorBinding {

	@Override
	public void plus(final IVector left, final IVector right) {
		// The fence is taken before the blocks are looked up so the block and position pair stays
		// in force for the whole loop; a null fence means there is nothing to release.
		final Object fence = this.acquireFence();
		try {
			long rghtPosition, lftPosition;
			final IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>) right;
			final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;
			final int rghtLen = rght.size();
			// The right's size sets how many elements are processed, so the left is checked over
			// that many indices from 0 before any raw memory is touched. The loop below then
			// writes exactly rghtLen floats into the left.
			lft.checkIndex(0, rghtLen);
			BufferFloatVectorBlock rghtBlock = rght.getBlock();
			rghtPosition = rght.getPosition();
			// The plain getters are tried first; only if that pair fails validation do the
			// volatile getters spin until they return a block and position that belong together.
			// The loop can spin indefinitely while validation keeps failing.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			// The left block is resolved only after the right block, with the same
			// plain-then-volatile retry pattern.
			DirectFloatVectorBlock lftBlock = lft.getBlock();
			lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			// The right is indexed by a block-relative int address, while the left is turned into
			// an absolute memory address for UNSAFE.
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			long lftPos = getPos(lftBlock, lftPosition, 2);
			// Each step advances the left address by 4 bytes, the size of a float, so three
			// elements starting at address A touch A, A+4 and A+8. The right index simply advances
			// by one.
			for (int i = 0; i < rghtLen; i++, lftPos += 4L) {
				// This is a read-modify-write of the left slot: with left 1.5 and right 2.0, the
				// slot becomes 3.5.
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + rghtBlock.readFloat(rghtBlockAddr + i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void plusPositiveValues(final IVector left, final IVector right) {
		final Object fence = this.acquireFence();
		try {
			long rghtPosition, lftPosition;
			final IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>) right;
			final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferFloatVectorBlock rghtBlock = rght.getBlock();
			rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			DirectFloatVectorBlock lftBlock = lft.getBlock();
			lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			long lftPos = getPos(lftBlock, lftPosition, 2);
			// Math.max(0f, r) drops negative right values, so they add nothing: with left 1.5,
			// right -2 leaves 1.5 and right 3 gives 4.5. A NaN on the right still passes through,
			// because Math.max returns NaN.
			for (int i = 0; i < rghtLen; i++, lftPos += 4L) {
				UNSAFE.putFloat(
						lftPos,
						UNSAFE.getFloat(lftPos) + Math.max(0f, rghtBlock.readFloat(rghtBlockAddr + i))
				);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void plusNegativeValues(final IVector left, final IVector right) {
		final Object fence = this.acquireFence();
		try {
			long rghtPosition, lftPosition;
			final IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>) right;
			final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferFloatVectorBlock rghtBlock = rght.getBlock();
			rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			DirectFloatVectorBlock lftBlock = lft.getBlock();
			lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			long lftPos = getPos(lftBlock, lftPosition, 2);
			// Math.min(0f, r) keeps only negative right values: with left 1.0, right -2 gives -1.0
			// and right 5 leaves 1.0.
			for (int i = 0; i < rghtLen; i++, lftPos += 4L) {
				UNSAFE.putFloat(
						lftPos,
						UNSAFE.getFloat(lftPos) + Math.min(0f, rghtBlock.readFloat(rghtBlockAddr + i))
				);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void minus(final IVector left, final IVector right) {
		final Object fence = this.acquireFence();
		try {
			long rghtPosition, lftPosition;
			final IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>) right;
			final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferFloatVectorBlock rghtBlock = rght.getBlock();
			rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			DirectFloatVectorBlock lftBlock = lft.getBlock();
			lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			long lftPos = getPos(lftBlock, lftPosition, 2);
			for (int i = 0; i < rghtLen; i++, lftPos += 4L) {
				// This is plain element-wise subtraction: with left 5.0 and right 2.0, the slot
				// becomes 3.0.
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - rghtBlock.readFloat(rghtBlockAddr + i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void minusPositiveValues(final IVector left, final IVector right) {
		final Object fence = this.acquireFence();
		try {
			long rghtPosition, lftPosition;
			final IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>) right;
			final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferFloatVectorBlock rghtBlock = rght.getBlock();
			rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			DirectFloatVectorBlock lftBlock = lft.getBlock();
			lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			long lftPos = getPos(lftBlock, lftPosition, 2);
			// Only positive right values are subtracted: with left 5.0, right 2 gives 3.0 and
			// right -2 leaves 5.0.
			for (int i = 0; i < rghtLen; i++, lftPos += 4L) {
				UNSAFE.putFloat(
						lftPos,
						UNSAFE.getFloat(lftPos) - Math.max(0f, rghtBlock.readFloat(rghtBlockAddr + i))
				);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void minusNegativeValues(final IVector left, final IVector right) {
		final Object fence = this.acquireFence();
		try {
			long rghtPosition, lftPosition;
			final IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>) right;
			final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferFloatVectorBlock rghtBlock = rght.getBlock();
			rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			DirectFloatVectorBlock lftBlock = lft.getBlock();
			lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			long lftPos = getPos(lftBlock, lftPosition, 2);
			// Subtracting Math.min(0f, r) removes the negative part of the right value, so
			// negative right values increase the left: with left 1.0, right -2 gives 3.0. Positive
			// right values leave the left unchanged.
			for (int i = 0; i < rghtLen; i++, lftPos += 4L) {
				UNSAFE.putFloat(
						lftPos,
						UNSAFE.getFloat(lftPos) - Math.min(0f, rghtBlock.readFloat(rghtBlockAddr + i))
				);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void copyFrom(final IVector left, final IVector right) {
		final Object fence = this.acquireFence();
		try {
			long rghtPosition, lftPosition;
			final IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>) right;
			final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferFloatVectorBlock rghtBlock = rght.getBlock();
			rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			DirectFloatVectorBlock lftBlock = lft.getBlock();
			lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			long lftPos = getPos(lftBlock, lftPosition, 2);
			for (int i = 0; i < rghtLen; i++, lftPos += 4L) {
				// The left slot is overwritten without being read, so its old contents do not
				// matter. Only the first rghtLen slots of the left change.
				UNSAFE.putFloat(lftPos, rghtBlock.readFloat(rghtBlockAddr + i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public boolean equals(final IVector left, final IVector right) {
		final Object fence = this.acquireFence();
		try {
			// Vectors of different size are unequal without reading any element. Two empty vectors
			// compare equal because the loop never runs.
			boolean result = true;
			long rghtPosition, lftPosition;
			if (right.size() == left.size()) {
				final IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>) right;
				final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;
				final int rghtLen = rght.size();
				lft.checkIndex(0, rghtLen);
				BufferFloatVectorBlock rghtBlock = rght.getBlock();
				rghtPosition = rght.getPosition();
				if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
					do {
						rghtBlock = rght.getBlockVolatile();
						rghtPosition = rght.getPositionVolatile();
					} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
				}
				DirectFloatVectorBlock lftBlock = lft.getBlock();
				lftPosition = lft.getPosition();
				if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
					do {
						lftBlock = lft.getBlockVolatile();
						lftPosition = lft.getPositionVolatile();
					} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
				}
				final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
				long lftPos = getPos(lftBlock, lftPosition, 2);
				// The loop condition stops at the first mismatching element, so the remaining
				// elements are not read.
				for (int i = 0; i < rghtLen && result; i++, lftPos += 4L) {
					// The floats are compared by their bit patterns rather than with ==. As a
					// result, NaN equals NaN (floatToIntBits collapses NaNs to one canonical
					// pattern), while 0.0f and -0.0f are unequal.
					result &=
							Float.floatToIntBits(rghtBlock.readFloat(rghtBlockAddr + i)) == Float.floatToIntBits(UNSAFE.getFloat(
									lftPos
							));
				}
			} else {
				result = false;
			}
			return result;
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void applyAsInt(final IVector left, final IVector right, final IntBinaryOperator operator) {
		// Only the float operator variant is supported by this binding; the int, long and double
		// variants always throw.
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName()
		);
	}

	@Override
	public void applyAsLong(final IVector left, final IVector right, final LongBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName()
		);
	}

	@Override
	public void applyAsDouble(final IVector left, final IVector right, final DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName()
		);
	}

	@Override
	public void applyAsFloat(final IVector left, final IVector right, final FloatBinaryOperator operator) {
		// This fast path tries each vector's block once with the plain getters and never spins.
		final Object fence = this.acquireFence();
		try {
			long rghtPosition, lftPosition;
			final IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>) right;
			final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferFloatVectorBlock rghtBlock = rght.getBlock();
			rghtPosition = rght.getPosition();
			// If either pair fails validation, all the work is handed to slowApplyAsFloat, which
			// resolves both vectors again from the start. The return still runs the finally block,
			// so this method's fence is released after the slow path has returned.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// The right block is not valid: fall back to the slow path
				this.slowApplyAsFloat(left, right, operator);
				return;
			}
			DirectFloatVectorBlock lftBlock = lft.getBlock();
			lftPosition = lft.getPosition();
			// Reaching this point means the right pair was already valid, but the slow path will
			// still re-read it along with the left.
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				// The left block is not valid: fall back to the slow path
				this.slowApplyAsFloat(left, right, operator);
				return;
			}
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			long lftPos = getPos(lftBlock, lftPosition, 2);
			for (int i = 0; i < rghtLen; i++, lftPos += 4L) {
				// Each element goes through the shared static helper, so the fast and slow paths
				// compute the same result.
				applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftPos);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * This is the fallback for applyAsFloat, with the same retry-until-valid lookup the other
	 * operations use. It takes its own fence, which is nested inside the caller's fence when it is
	 * reached from applyAsFloat.
	 */
	protected void slowApplyAsFloat(
			final IVector left, final IVector right, final FloatBinaryOperator operator
	) {
		final Object fence = this.acquireFence();
		try {
			long rghtPosition, lftPosition;
			final IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>) right;
			final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferFloatVectorBlock rghtBlock = rght.getBlock();
			rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			DirectFloatVectorBlock lftBlock = lft.getBlock();
			lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			// From here on the code matches the fast path: right block-relative indexing, a left
			// raw address and a 4-byte stride.
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			long lftPos = getPos(lftBlock, lftPosition, 2);
			for (int i = 0; i < rghtLen; i++, lftPos += 4L) {
				applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftPos);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Apply an operation to the vector such as
	 * <p>
	 * lftBlock[lftAddr + i] = operator.applyAsFloat(lftBlock[lftAddr + i], rightBlock[rightAddr + i])
	 *
	 * @param i index of the current element
	 * @param operator operator to apply
	 * @param rightBlock vector block on the right side of the operation
	 * @param rightAddr location in the right block of the first value to apply
	 * @param lftPos physical location in the left block for storing the result
	 */
	public static void applyOperation(
			final int i,
			final FloatBinaryOperator operator,
			final BufferFloatVectorBlock rightBlock,
			final int rightAddr,
			final long lftPos) {
		// The current left value is the operator's first argument and the right element is its
		// second. For example, with a subtraction operator, left 5 and right 2, the slot becomes
		// 3. The caller must pass an lftPos that already includes the offset for element i, while
		// the right side is indexed as rightAddr plus i.
		UNSAFE.putFloat(
				lftPos,
				operator.applyAsFloat(UNSAFE.getFloat(lftPos), rightBlock.readFloat(rightAddr + i))
		);
	}

}
