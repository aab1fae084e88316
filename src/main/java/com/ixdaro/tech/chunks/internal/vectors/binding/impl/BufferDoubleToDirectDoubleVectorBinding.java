/*
 * Performs element-wise arithmetic, copying, equality checks and custom double operations, where
 * the left vector's doubles are read and written at raw memory addresses and the right vector's
 * doubles are read from a buffer block by element index. Every operation follows the same path. It
 * acquires a fence, casts both vectors to their block types and checks the left range against the
 * right vector's size. It then resolves a validated block and position pair for each side and
 * walks the right vector's length, writing results into the left vector in place. A non-null fence
 * is released in a finally block, so early returns and exceptions still free it.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.internal.vectors.buffer.impl.BufferDoubleVectorBlock;
import com.ixdaro.tech.chunks.internal.vectors.direct.impl.DirectDoubleVectorBlock;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Holds no fields of its own; UNSAFE, getPos and the fence calls are inherited, and block
 * validation goes through ABlockVector's static helpers.
 */
public class BufferDoubleToDirectDoubleVectorBinding extends AVectorBinding {


	@Override
	public void plus(IVector left, IVector right) {
		// The fence is taken before any vector state is read, so every block and position read
		// below happens while it is held.
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferDoubleVectorBlock> rght = (IBlockVector<BufferDoubleVectorBlock>) right;
			final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

			// The loop length comes from the right vector, so the left vector is checked for the
			// range starting at 0 of that length before any memory is touched; a longer left
			// vector keeps its trailing elements unchanged.
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			// A plain read of block and position is tried first, and only if validateBlock rejects
			// that pair does the loop re-read both through the volatile getters, repeating until a
			// pair passes. Both values are re-read together each round, so the position always
			// belongs to the block it was read with.
			BufferDoubleVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			// The left side is resolved the same way, after the right side, and independently of
			// it.
			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			// The right side is addressed by element index from this block position plus i, while
			// the left side is a raw address from getPos that advances by the 8 bytes of a double
			// per element. With three elements, the left address moves base, base+8, base+16 while
			// the right index runs addr, addr+1, addr+2.
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			long lftPos = getPos(lftBlock, lftPosition, 3);
			for (int i = 0; i < rghtLen; i++) {
				final double lftValue = UNSAFE.getDouble(lftPos);
				final double rghtValue = rghtBlock.readDouble(rghtBlockAddr + i);
				UNSAFE.putDouble(lftPos, lftValue + rghtValue);
				lftPos += 8L;
			}
		} finally {
			// acquireFence may return null, in which case no release is made; releasing here also
			// covers any exception thrown inside the try.
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void plusPositiveValues(final IVector left, final IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferDoubleVectorBlock> rght = (IBlockVector<BufferDoubleVectorBlock>) right;
			final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferDoubleVectorBlock rghtBlock = rght.getBlock();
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

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			long lftPos = getPos(lftBlock, lftPosition, 3);
			for (int i = 0; i < rghtLen; i++) {
				final double lftValue = UNSAFE.getDouble(lftPos);
				final double rghtValue = rghtBlock.readDouble(rghtBlockAddr + i);
				// Math.max with 0 drops negative right values: left 5 with right -2 stays 5, and
				// with right 3 becomes 8. A NaN right value still passes through and makes the
				// result NaN.
				final double additionalValue = Math.max(0, rghtValue);
				UNSAFE.putDouble(lftPos, lftValue + additionalValue);
				lftPos += 8L;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferDoubleVectorBlock> rght = (IBlockVector<BufferDoubleVectorBlock>) right;
			final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferDoubleVectorBlock rghtBlock = rght.getBlock();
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

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			long lftPos = getPos(lftBlock, lftPosition, 3);
			for (int i = 0; i < rghtLen; i++) {
				final double lftValue = UNSAFE.getDouble(lftPos);
				final double rghtValue = rghtBlock.readDouble(rghtBlockAddr + i);
				// Math.min with 0 keeps only negative right values: left 5 with right -2 becomes
				// 3, and with right 3 stays 5.
				final double additionalValue = Math.min(0, rghtValue);
				UNSAFE.putDouble(lftPos, lftValue + additionalValue);
				lftPos += 8L;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void minus(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferDoubleVectorBlock> rght = (IBlockVector<BufferDoubleVectorBlock>) right;
			final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferDoubleVectorBlock rghtBlock = rght.getBlock();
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

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			long lftPos = getPos(lftBlock, lftPosition, 3);
			for (int i = 0; i < rghtLen; i++) {
				final double lftValue = UNSAFE.getDouble(lftPos);
				final double rghtValue = rghtBlock.readDouble(rghtBlockAddr + i);
				// Left minus right per element, for example left 5 and right 2 store 3.
				UNSAFE.putDouble(lftPos, lftValue - rghtValue);
				lftPos += 8L;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void minusPositiveValues(final IVector left, final IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferDoubleVectorBlock> rght = (IBlockVector<BufferDoubleVectorBlock>) right;
			final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferDoubleVectorBlock rghtBlock = rght.getBlock();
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

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			long lftPos = getPos(lftBlock, lftPosition, 3);
			for (int i = 0; i < rghtLen; i++) {
				final double lftValue = UNSAFE.getDouble(lftPos);
				final double rghtValue = rghtBlock.readDouble(rghtBlockAddr + i);
				// Only positive right values are subtracted: left 5 with right 3 gives 2, and
				// right -2 leaves 5.
				final double additionalValue = Math.max(0, rghtValue);
				UNSAFE.putDouble(lftPos, lftValue - additionalValue);
				lftPos += 8L;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferDoubleVectorBlock> rght = (IBlockVector<BufferDoubleVectorBlock>) right;
			final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferDoubleVectorBlock rghtBlock = rght.getBlock();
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

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			long lftPos = getPos(lftBlock, lftPosition, 3);
			for (int i = 0; i < rghtLen; i++) {
				final double lftValue = UNSAFE.getDouble(lftPos);
				final double rghtValue = rghtBlock.readDouble(rghtBlockAddr + i);
				// Subtracting the clamped negative value raises the left value: left 5 with right
				// -2 gives 7, while a positive right value subtracts 0.
				final double additionalValue = Math.min(0, rghtValue);
				UNSAFE.putDouble(lftPos, lftValue - additionalValue);
				lftPos += 8L;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void copyFrom(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferDoubleVectorBlock> rght = (IBlockVector<BufferDoubleVectorBlock>) right;
			final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferDoubleVectorBlock rghtBlock = rght.getBlock();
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

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			long lftPos = getPos(lftBlock, lftPosition, 3);
			for (int i = 0; i < rghtLen; i++) {
				// Left elements are overwritten without being read; any left elements past the
				// right vector's length keep their old values.
				UNSAFE.putDouble(lftPos, rghtBlock.readDouble(rghtBlockAddr + i));
				lftPos += 8L;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public boolean equals(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			// Sizes are compared first, so vectors of different lengths are unequal even when one
			// is a prefix of the other; two empty vectors skip the loop and return true.
			if (right.size() != left.size()) {
				return false;
			}
			final IBlockVector<BufferDoubleVectorBlock> rght = (IBlockVector<BufferDoubleVectorBlock>) right;
			final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferDoubleVectorBlock rghtBlock = rght.getBlock();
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

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			long lftPos = getPos(lftBlock, lftPosition, 3);
			for (int i = 0; i < rghtLen; i++) {
				// Comparing bit patterns instead of using == makes any NaN equal to any NaN and
				// 0.0 unequal to -0.0. The first mismatch returns false, and the finally block
				// still releases the fence.
				if (Double.doubleToLongBits(rghtBlock.readDouble(rghtBlockAddr + i)) !=
					Double.doubleToLongBits(UNSAFE.getDouble(lftPos))) {
					return false;
				}
				lftPos += 8L;
			}
			return true;
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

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

	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferDoubleVectorBlock> rght = (IBlockVector<BufferDoubleVectorBlock>) right;
			final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			// Unlike the other operations, this path reads block and position once with the plain
			// getters. If either pair fails validation, it hands the whole operation to
			// slowApplyAsDouble instead of retrying inline.
			final BufferDoubleVectorBlock rghtBlock = rght.getBlock();
			final long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// slowApplyAsDouble acquires its own fence while this one is still held, and the
				// return then runs the finally block that releases this outer fence.
				slowApplyAsDouble(left, right, operator);
				return;
			}

			final DirectDoubleVectorBlock lftBlock = lft.getBlock();
			final long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				slowApplyAsDouble(left, right, operator);
				return;
			}

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			long lftPos = getPos(lftBlock, lftPosition, 3);
			// The operator is applied per element through applyOperation, with the left value as
			// its first argument and the right value as its second.
			for (int i = 0; i < rghtLen; i++) {
				applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftPos);
				lftPos += 8L;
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
	 * Fallback for applyAsDouble that repeats the casts and range check, then resolves each side
	 * with the retrying volatile loop used by the arithmetic methods. It therefore waits until a
	 * valid block and position pair is read rather than giving up.
	 */
	protected void slowApplyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferDoubleVectorBlock> rght = (IBlockVector<BufferDoubleVectorBlock>) right;
			final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferDoubleVectorBlock rghtBlock = rght.getBlock();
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

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			long lftPos = getPos(lftBlock, lftPosition, 3);
			for (int i = 0; i < rghtLen; i++) {
				applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftPos);
				lftPos += 8L;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Performs one in-place step: it reads the left double at raw address lftPos and the right
	 * double at index rghtBlockAddr + i, then writes operator(left, right) back to lftPos. Callers
	 * advance lftPos by 8 per element themselves; for example, a subtracting operator with left 5
	 * and right 2 stores 3.
	 */
	public static void applyOperation(int i, DoubleBinaryOperator operator, BufferDoubleVectorBlock rghtBlock, int rghtBlockAddr, long lftPos) {
		final double lftValue = UNSAFE.getDouble(lftPos);
		final double rghtValue = rghtBlock.readDouble(rghtBlockAddr + i);
		UNSAFE.putDouble(lftPos, operator.applyAsDouble(lftValue, rghtValue));
	}
}
