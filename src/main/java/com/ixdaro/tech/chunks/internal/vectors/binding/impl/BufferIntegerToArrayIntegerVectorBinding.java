/*
 * Performs element-wise arithmetic, copying, comparison and operator application where the right
 * operand is an int vector held in a buffer-backed block and the left operand is an on-heap int
 * array that receives each result. Each operation acquires a fence and casts both vectors. It then
 * checks the left vector against the right's length and obtains a block and position pair that
 * validateBlock accepts. The position becomes a start address, and element i is read with
 * readInt(address + i) for i below the right's size. The fence is released in a finally block.
 * applyAsInt tries the plain read once and hands an invalid pair to slowApplyAsInt; the long,
 * double and float operator variants throw.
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
 * Binder for arithmetic and writing operations from off heap integer vector to on heap
 * integer vector.
 */
public class BufferIntegerToArrayIntegerVectorBinding extends AVectorBinding {

	/**
	 * Adds each right element to the left element at the same index, in place; only indices below
	 * the right's size are written, so a longer left array keeps its tail. Int addition wraps,
	 * e.g. Integer.MAX_VALUE plus 1 stores Integer.MIN_VALUE.
	 */
	@Override
	public void plus(IVector left, IVector right) {

		// The fence is released in the finally only when acquireFence returned a non-null object,
		// and that release also runs when a cast or checkIndex throws.
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked") final IBlockVector<BufferIntegerVectorBlock> rght
					= (IBlockVector<BufferIntegerVectorBlock>) right;
			final ArrayIntegerVector lft = (ArrayIntegerVector) left;

			final int rghtLen = rght.size();
			// The left vector is checked for the range starting at 0 with the right's length
			// before anything is written, since the loop below indexes lftArray from 0 up to
			// rghtLen - 1.
			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// The plain getters are tried first; only when validateBlock rejects that pair are
			// block and position both re-read through the volatile getters, repeating until a pair
			// passes, so the method waits here until it sees a valid pair.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			// The long position is reduced to the int start address inside the block; right
			// element i sits at that address plus i.
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int[] lftArray = lft.getUnderlying();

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
			final ArrayIntegerVector lft = (ArrayIntegerVector) left;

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
			final int[] lftArray = lft.getUnderlying();

			for (int i = 0; i < rghtLen; ++i) {
				// Negative right values are clamped to 0 before adding, so a right value of -3
				// leaves the left value unchanged while 5 adds 5.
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
			final ArrayIntegerVector lft = (ArrayIntegerVector) left;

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
			final int[] lftArray = lft.getUnderlying();

			for (int i = 0; i < rghtLen; ++i) {
				// Positive right values are clamped to 0, so only negative entries change the left
				// value: left 10 with right -4 gives 6, with right 7 stays 10.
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
			final ArrayIntegerVector lft = (ArrayIntegerVector) left;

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
			final int[] lftArray = lft.getUnderlying();

			for (int i = 0; i < rghtLen; ++i) {
				// Subtracts each right element from the matching left element; int subtraction
				// wraps, e.g. Integer.MIN_VALUE minus 1 gives Integer.MAX_VALUE.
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
			final ArrayIntegerVector lft = (ArrayIntegerVector) left;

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
			final int[] lftArray = lft.getUnderlying();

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
			final ArrayIntegerVector lft = (ArrayIntegerVector) left;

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
			final int[] lftArray = lft.getUnderlying();

			for (int i = 0; i < rghtLen; ++i) {
				// Subtracting Math.min(0, v) raises the left value by the size of a negative v,
				// e.g. left 10 with right -3 gives 13, while a non-negative v changes nothing.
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
			final ArrayIntegerVector lft = (ArrayIntegerVector) left;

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
			final int[] lftArray = lft.getUnderlying();

			for (int i = 0; i < rghtLen; ++i) {
				// Overwrites the first rghtLen left elements; left elements at or beyond that
				// index keep their old values.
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
		final Object fence = acquireFence();
		try {
			// Differing sizes return false before any cast or block read, and that early return
			// still passes through the finally that releases the fence.
			if (right.size() != left.size()) {
				return false;
			}
			@SuppressWarnings("unchecked") final IBlockVector<BufferIntegerVectorBlock> rght
					= (IBlockVector<BufferIntegerVectorBlock>) right;
			final ArrayIntegerVector lft = (ArrayIntegerVector) left;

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
			final int[] lftArray = lft.getUnderlying();

			for (int i = 0; i < rghtLen; ++i) {
				// The first mismatching index ends the scan with false; two empty vectors skip the
				// loop and return true.
				if (rghtBlock.readInt(rghtBlockAddr + i) != lftArray[i]) {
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

	@Override
	public void applyAsInt(final IVector left, final IVector right, final IntBinaryOperator operator) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked") final IBlockVector<BufferIntegerVectorBlock> rght
					= (IBlockVector<BufferIntegerVectorBlock>) right;
			final ArrayIntegerVector lft = (ArrayIntegerVector) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			final long rghtPosition = rght.getPosition();
			// An invalid first read is not retried here. The call goes to slowApplyAsInt, which
			// acquires its own fence while this one is still held and repeats the cast, length
			// check and volatile retry loop. This method's finally releases the outer fence after
			// the return.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				this.slowApplyAsInt(left, right, operator);
				return;
			}

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int[] lftArray = lft.getUnderlying();

			for (int i = 0; i < rghtLen; ++i) {
				applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftArray);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Only int operators are supported by this binding; the long, double and float variants throw
	 * UnsupportedOperationException naming the runtime class.
	 */
	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator binOperator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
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
	 * Retry path for applyAsInt: it runs the same element loop as the fast path but keeps
	 * rereading block and position through the volatile getters until validateBlock accepts them.
	 */
	protected void slowApplyAsInt(final IVector left, final IVector right, final IntBinaryOperator operator) {
		Object fence = this.acquireFence();
		try {
			final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			final ArrayIntegerVector lft = (ArrayIntegerVector) left;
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
			final int[] lftArray = lft.getUnderlying();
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
	 * Applying an {@link IntBinaryOperator} to the i-th values of the vectors.
	 * @param i index
	 * @param operator an {@link IntBinaryOperator}
	 * @param rghtBlock An integer vector block
	 * @param rghtBlockAddr The start position of the vector in <code>rghtBlock</code>
	 * @param lftArray The on heap vector we write in
	 */
	public static void applyOperation(int i, final IntBinaryOperator operator, BufferIntegerVectorBlock rghtBlock, int rghtBlockAddr, int[] lftArray) {
		// The left value is the operator's first argument and the block value its second; with a
		// multiply operator, left 3 and block value 4 store 12 at index i.
		lftArray[i] = operator.applyAsInt(lftArray[i], rghtBlock.readInt(rghtBlockAddr + i));
	}
}
