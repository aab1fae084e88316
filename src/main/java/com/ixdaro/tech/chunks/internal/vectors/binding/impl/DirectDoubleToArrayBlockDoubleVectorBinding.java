/*
 * Applies element-wise double arithmetic from a right vector into a left vector that is a view
 * over a shared ArrayDoubleVector block, writing each result in place at the view's offset inside
 * that block. Each operation acquires a fence first and releases it in finally when it is
 * non-null. Each operation also converts right to random access, checks left against right's
 * length, then reads left's block and position. If that pair fails validateBlock, it re-reads both
 * through the volatile getters until a pair validates, maps the position to an in-block offset and
 * loops over right's length. applyAsDouble does not spin itself: on a failed check it hands the
 * whole call to slowApplyAsDouble, while the int, long and float variants throw.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.api.vectors.impl.AVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayDoubleVector;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Every supported operation needs left to be an IBlockVector whose blocks are ArrayDoubleVector,
 * and right to give an AVector from toRandomAccessVector; any other left fails a cast with
 * ClassCastException.
 */
public class DirectDoubleToArrayBlockDoubleVectorBinding extends AVectorBinding {

	@Override
	public void plus(IVector left, IVector right) {
		// A null fence is allowed: the finally block skips releaseFence for it, so an early return
		// or exception never releases something that was not acquired.
		final Object fence = acquireFence();
		try {
			final AVector rght = (AVector) right.toRandomAccessVector();
			ArrayDoubleVector lftBlock;
			long lftPosition;

			final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
			final int rghtLen = rght.size();
			// Checked against rghtLen, the exact count the loop writes, before the block is read
			// or any element is changed.
			lft.checkIndex(0, rghtLen);
			// These first reads are plain, not volatile; they are the fast path and are kept only
			// if validateBlock accepts them.
			lftBlock = lft.getBlock();
			lftPosition = lft.getPosition();

			// On a failed check the loop re-reads block and position together through the volatile
			// getters and only leaves once a pair validates; it has no retry limit or pause, so
			// the thread stays here until validateBlock returns true.
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do { // need to take a double check
					final ArrayDoubleVector lftBlockNew = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
					if (ABlockVector.validateBlock(lftBlockNew, lftPosition)) {
						lftBlock = lftBlockNew; // we got a correct block
						break;
					}
				} while (true);
			}

			// The long position becomes an int offset into the block, so element i of left lives
			// at lftBlockAddr + i; each of this class's loops indexes the block this way.
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				double rghtVal = rght.readDouble(i);
				// Accumulates into the existing value; with left {1, 1} and right {3, -2} the
				// block ends as {4, -1}.
				lftBlock.addDouble(lftBlockAddr + i, rghtVal);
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
			final AVector rght = (AVector) right.toRandomAccessVector();
			ArrayDoubleVector lftBlock;
			long lftPosition;

			final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			lftBlock = lft.getBlock();
			lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do { // need to take a double check
					final ArrayDoubleVector lftBlockNew = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
					if (ABlockVector.validateBlock(lftBlockNew, lftPosition)) {
						lftBlock = lftBlockNew; // we got a correct block
						break;
					}
				} while (true);
			}

			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; i++) {
				double rghtVal = rght.readDouble(i);
				// Negative entries turn into 0 before they are added: right {3, -2} adds 3 and 0.
				// Math.max passes NaN through, so a NaN entry is still added.
				lftBlock.addDouble(lftBlockAddr + i, Math.max(0, rghtVal));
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
			final AVector rght = (AVector) right.toRandomAccessVector();
			ArrayDoubleVector lftBlock;
			long lftPosition;

			final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			lftBlock = lft.getBlock();
			lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do { // need to take a double check
					final ArrayDoubleVector lftBlockNew = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
					if (ABlockVector.validateBlock(lftBlockNew, lftPosition)) {
						lftBlock = lftBlockNew; // we got a correct block
						break;
					}
				} while (true);
			}

			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; i++) {
				double rghtVal = rght.readDouble(i);
				// Only entries at or below zero count: right {3, -2} adds 0 and -2.
				lftBlock.addDouble(lftBlockAddr + i, Math.min(0, rghtVal));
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
			final AVector rght = (AVector) right.toRandomAccessVector();
			ArrayDoubleVector lftBlock;
			long lftPosition;

			final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			lftBlock = lft.getBlock();
			lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do { // need to take a double check
					final ArrayDoubleVector lftBlockNew = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
					if (ABlockVector.validateBlock(lftBlockNew, lftPosition)) {
						lftBlock = lftBlockNew; // we got a correct block
						break;
					}
				} while (true);
			}

			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; i++) {
				double rghtVal = rght.readDouble(i);
				// Subtraction is done as adding the negated value, since the block exposes
				// addDouble; right -2 adds 2.
				double res = -rghtVal;
				lftBlock.addDouble(lftBlockAddr + i, res);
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
			final AVector rght = (AVector) right.toRandomAccessVector();
			ArrayDoubleVector lftBlock;
			long lftPosition;

			final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			lftBlock = lft.getBlock();
			lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do { // need to take a double check
					final ArrayDoubleVector lftBlockNew = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
					if (ABlockVector.validateBlock(lftBlockNew, lftPosition)) {
						lftBlock = lftBlockNew; // we got a correct block
						break;
					}
				} while (true);
			}

			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; i++) {
				double rghtVal = rght.readDouble(i);
				// Only positive entries are subtracted: right 5 adds -5, while right -3 gives
				// Math.max of 0.0, negated to -0.0, which leaves the left value unchanged.
				double res = -Math.max(0, rghtVal);
				lftBlock.addDouble(lftBlockAddr + i, res);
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
			final AVector rght = (AVector) right.toRandomAccessVector();
			ArrayDoubleVector lftBlock;
			long lftPosition;

			final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			lftBlock = lft.getBlock();
			lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do { // need to take a double check
					final ArrayDoubleVector lftBlockNew = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
					if (ABlockVector.validateBlock(lftBlockNew, lftPosition)) {
						lftBlock = lftBlockNew; // we got a correct block
						break;
					}
				} while (true);
			}

			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; i++) {
				double rghtVal = rght.readDouble(i);
				// Only negative entries count, and subtracting them raises the left value: right
				// -3 adds 3, while right 5 adds -0.0 and changes nothing.
				double res = -Math.min(0, rghtVal);
				lftBlock.addDouble(lftBlockAddr + i, res);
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
			final AVector rght = (AVector) right.toRandomAccessVector();
			ArrayDoubleVector lftBlock;
			long lftPosition;

			final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			lftBlock = lft.getBlock();
			lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do { // need to take a double check
					final ArrayDoubleVector lftBlockNew = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
					if (ABlockVector.validateBlock(lftBlockNew, lftPosition)) {
						lftBlock = lftBlockNew; // we got a correct block
						break;
					}
				} while (true);
			}

			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; i++) {
				// Overwrites rather than accumulates; left elements at or past rghtLen keep their
				// old values.
				lftBlock.writeDouble(lftBlockAddr + i, rght.readDouble(i));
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
			// A size mismatch returns false before any cast or block read; the fence taken above
			// is still released by finally.
			if (right.size() != left.size()) {
				return false;
			}
			final AVector rght = (AVector) right.toRandomAccessVector();
			ArrayDoubleVector lftBlock;
			long lftPosition;

			final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			lftBlock = lft.getBlock();
			lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do { // need to take a double check
					final ArrayDoubleVector lftBlockNew = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
					if (ABlockVector.validateBlock(lftBlockNew, lftPosition)) {
						lftBlock = lftBlockNew; // we got a correct block
						break;
					}
				} while (true);
			}

			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; i++) {
				// Compares bit patterns, not ==: doubleToLongBits maps every NaN to one pattern,
				// so NaN equals NaN here, while 0.0 and -0.0 count as different.
				if (Double.doubleToLongBits(rght.readDouble(i)) != Double.doubleToLongBits(lftBlock.readDouble(lftBlockAddr + i))) {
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
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		// Int, long and float variants throw at once, without acquiring a fence.
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		final Object fence = acquireFence();
		try {
			final AVector rght = (AVector) right.toRandomAccessVector();
			// Final here because this path never retries; a failed validation leaves through the
			// fallback below instead of the volatile loop.
			final ArrayDoubleVector lftBlock;
			final long lftPosition;

			final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			lftBlock = lft.getBlock();
			lftPosition = lft.getPosition();

			// The fallback repeats the conversion, bounds check and block lookup with the retry
			// loop, and acquires its own fence while this call's fence is still held; this call's
			// finally releases the outer one after it returns.
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				// we failed to get a validated block, fall back to a double-check mode
				slowApplyAsDouble(left, right, operator);
				return;
			}

			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				// Each element is read, combined and written back one at a time, so the operator
				// sees left's value as it was before this call only for the element it is
				// processing.
				applyOperation(i, operator, rght, lftBlock, lftBlockAddr);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Same steps as applyAsDouble, except that a block that fails validation is retried through
	 * the volatile getters, as the arithmetic operations do.
	 */
	protected void slowApplyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		final Object fence = acquireFence();
		try {
			final AVector rght = (AVector) right.toRandomAccessVector();
			ArrayDoubleVector lftBlock;
			long lftPosition;

			final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			lftBlock = lft.getBlock();
			lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do { // need to take a double check
					final ArrayDoubleVector lftBlockNew = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
					if (ABlockVector.validateBlock(lftBlockNew, lftPosition)) {
						lftBlock = lftBlockNew; // we got a correct block
						break;
					}
				} while (true);
			}

			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);


			for (int i = 0; i < rghtLen; i++) {
				applyOperation(i, operator, rght, lftBlock, lftBlockAddr);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Reads left at lftBlockAddr + i and right at i, and stores operator(left, right) back into
	 * the block; the left value is the operator's first argument, so (a, b) -> a - b with left 5
	 * and right 2 stores 3. Being public and static, it relies on the caller to supply an already
	 * validated block and offset.
	 */
	public static void applyOperation(final int i,
	                                  final DoubleBinaryOperator operator,
	                                  final IVector rght,
	                                  final ArrayDoubleVector lftBlock,
	                                  final int lftBlockAddr) {
		final double lftVal = lftBlock.readDouble(lftBlockAddr + i);
		final double rghtVal = rght.readDouble(i);
		final double res = operator.applyAsDouble(lftVal, rghtVal);
		lftBlock.writeDouble(lftBlockAddr + i, res);
	}
}
