/*
 * Performs element-wise arithmetic, copying and long-operator application where the right operand
 * is an int vector in a buffer-backed block and the left operand is an on-heap long array that
 * receives each result. Every int read from the block is widened to long before it is combined, so
 * sums and differences cannot wrap at int limits. Each method takes a fence and checks the left
 * vector against the right's length. It then obtains a block and position pair that validateBlock
 * accepts and loops over the right's size, releasing a non-null fence in a finally block.
 * applyAsLong tries the plain read once and falls back to slowApplyAsLong; the int, double and
 * float operator variants throw.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.internal.vectors.buffer.impl.BufferIntegerVectorBlock;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayLongVector;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Binder for arithmetic and writing operations from off heap integer vector to on heap
 * long vector.
 */
public class BufferIntegerToArrayLongVectorBinding extends AVectorBinding {

	/**
	 * The int from the block is widened to long before adding, so left 3_000_000_000 plus right
	 * Integer.MAX_VALUE gives 5_147_483_647; only indices below the right's size are written.
	 */
	@Override
	public void plus(IVector left, IVector right) {

		// Released in the finally only for a non-null fence, including when a cast or checkIndex
		// throws.
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked") final IBlockVector<BufferIntegerVectorBlock> rght
					= (IBlockVector<BufferIntegerVectorBlock>) right;
			final ArrayLongVector lft = (ArrayLongVector) left;

			final int rghtLen = rght.size();
			// The left vector is checked from index 0 for the right's length before any write,
			// because the loop indexes lftArray up to rghtLen - 1.
			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// Plain getters first; if validateBlock rejects the pair, block and position are
			// re-read through the volatile getters until a valid pair appears, and the method
			// waits in that loop meanwhile.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			// Converts the long position into the int start address in the block; right element i
			// is read at that address plus i.
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final long[] lftArray = lft.getUnderlying();

			for (int i = 0; i < rghtLen; ++i) {
				lftArray[i] += rghtBlock.readInt(rghtBlockAddr + i);

			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}

	}

	@Override
	public void plusPositiveValues(IVector left, IVector right) {

		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked") final IBlockVector<BufferIntegerVectorBlock> rght
					= (IBlockVector<BufferIntegerVectorBlock>) right;
			final ArrayLongVector lft = (ArrayLongVector) left;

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

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final long[] lftArray = lft.getUnderlying();

			for (int i = 0; i < rghtLen; ++i) {
				// Negative right values count as 0: left 10 with right -2 stays 10, with right 4
				// becomes 14.
				lftArray[i] += Math.max(0, rghtBlock.readInt(rghtBlockAddr + i));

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
			@SuppressWarnings("unchecked") final IBlockVector<BufferIntegerVectorBlock> rght
					= (IBlockVector<BufferIntegerVectorBlock>) right;
			final ArrayLongVector lft = (ArrayLongVector) left;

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

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final long[] lftArray = lft.getUnderlying();

			for (int i = 0; i < rghtLen; ++i) {
				// Positive right values count as 0: left 10 with right -4 becomes 6, with right 4
				// stays 10.
				lftArray[i] += Math.min(0, rghtBlock.readInt(rghtBlockAddr + i));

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
			@SuppressWarnings("unchecked") final IBlockVector<BufferIntegerVectorBlock> rght
					= (IBlockVector<BufferIntegerVectorBlock>) right;
			final ArrayLongVector lft = (ArrayLongVector) left;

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

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final long[] lftArray = lft.getUnderlying();

			for (int i = 0; i < rghtLen; ++i) {
				// Widening makes the result exact: left 0 minus Integer.MIN_VALUE stores
				// 2_147_483_648, which an int could not hold.
				lftArray[i] -= rghtBlock.readInt(rghtBlockAddr + i);

			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void minusPositiveValues(IVector left, IVector right) {

		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked") final IBlockVector<BufferIntegerVectorBlock> rght
					= (IBlockVector<BufferIntegerVectorBlock>) right;
			final ArrayLongVector lft = (ArrayLongVector) left;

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

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final long[] lftArray = lft.getUnderlying();

			for (int i = 0; i < rghtLen; ++i) {
				// Only positive right values are subtracted: left 10 with right 3 gives 7, with
				// right -3 stays 10.
				lftArray[i] -= Math.max(0, rghtBlock.readInt(rghtBlockAddr + i));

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
			@SuppressWarnings("unchecked") final IBlockVector<BufferIntegerVectorBlock> rght
					= (IBlockVector<BufferIntegerVectorBlock>) right;
			final ArrayLongVector lft = (ArrayLongVector) left;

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

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final long[] lftArray = lft.getUnderlying();

			for (int i = 0; i < rghtLen; ++i) {
				// Subtracting a negative right value raises the left one, e.g. left 10 with right
				// -3 gives 13; non-negative values change nothing.
				lftArray[i] -= Math.min(0, rghtBlock.readInt(rghtBlockAddr + i));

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
			@SuppressWarnings("unchecked") final IBlockVector<BufferIntegerVectorBlock> rght
					= (IBlockVector<BufferIntegerVectorBlock>) right;
			final ArrayLongVector lft = (ArrayLongVector) left;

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

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final long[] lftArray = lft.getUnderlying();

			for (int i = 0; i < rghtLen; ++i) {
				// The int is sign-extended on widening, so a right value of -1 is stored as -1L;
				// left elements beyond the right's size are not touched.
				lftArray[i] = rghtBlock.readInt(rghtBlockAddr + i);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public boolean equals(IVector left, IVector right) {
		return false;
	}

	/**
	 * Only long operators are supported here; the int, double and float variants throw
	 * UnsupportedOperationException naming the runtime class.
	 */
	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator binOperator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsLong(final IVector left, final IVector right, final LongBinaryOperator operator) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked") final IBlockVector<BufferIntegerVectorBlock> rght
					= (IBlockVector<BufferIntegerVectorBlock>) right;
			final ArrayLongVector lft = (ArrayLongVector) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			final long rghtPosition = rght.getPosition();
			// An invalid first read goes to slowApplyAsLong, which acquires a second fence and
			// loops on the volatile getters. This method's finally still releases the outer fence
			// after the return.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				this.slowApplyAsLong(left, right, operator);
				return;
			}

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final long[] lftArray = lft.getUnderlying();

			for (int i = 0; i < rghtLen; ++i) {
				applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftArray);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator binOperator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator binOperator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Retry path for applyAsLong: same element loop, but block and position are reread through the
	 * volatile getters until validateBlock accepts them.
	 */
	protected void slowApplyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		Object fence = this.acquireFence();
		try {
			final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			final ArrayLongVector lft = (ArrayLongVector) left;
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
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final long[] lftArray = lft.getUnderlying();
			for (int i = 0; i < rghtLen; ++i) {
				applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftArray);
			}
		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	/**
	 * Applying an {@link LongBinaryOperator} to the i-th values of the vectors.
	 * @param i index
	 * @param operator an {@link LongBinaryOperator}
	 * @param rghtBlock An integer vector block
	 * @param rghtBlockAddr The start position of the vector in <code>rghtBlock</code>
	 * @param lftArray The on heap vector we write in
	 */
	public static void applyOperation(int i, final LongBinaryOperator operator, BufferIntegerVectorBlock rghtBlock, int rghtBlockAddr, long[] lftArray) {
		// The int operand is widened to long before the call; with a multiply operator, left
		// 5_000_000_000 and block value 2 store 10_000_000_000.
		lftArray[i] = operator.applyAsLong(lftArray[i], rghtBlock.readInt(rghtBlockAddr + i));
	}
}
