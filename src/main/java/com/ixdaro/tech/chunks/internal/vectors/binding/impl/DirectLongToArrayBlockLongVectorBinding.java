/*
 * Applies element-wise long operations from a right vector onto a left block vector whose block is
 * an ArrayLongVector, writing results in place at an offset derived from the left vector's
 * position. Every operation follows the same sequence: take a fence, turn the right vector into a
 * random-access AVector, and check the left index range against the right's length. It then
 * obtains a block and position pair that passes validateBlock, converts that position into a block
 * offset, and loops over the right's indices. The fence is released in a finally block, and only
 * when acquireFence returned non-null; the int, double and float apply variants throw
 * UnsupportedOperationException.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.api.vectors.impl.AVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayLongVector;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * {@link IVectorBinding} to apply the operation of a left {@link IVector} of type
 * {@link ArrayBlockLongVector} with a right {@link IVector} of type {@link AVector}.
 * The block of the left {@link IBlockVector} is validated before use and, if invalid,
 * re-read with volatile accesses until a valid block is obtained.
 */
public class DirectLongToArrayBlockLongVectorBinding extends AVectorBinding {

	@Override
	public void plus(IVector left, IVector right) {
		// The fence is taken before any read of the left vector and released in finally, so an
		// exception from a cast, the index check or the loop still releases it.
		Object fence = acquireFence();
		try {
			// The right operand is converted to random-access form and cast to AVector so
			// readLong(i) can be called by index; a random-access form that is not an AVector
			// fails here with ClassCastException.
			AVector rght = (AVector) right.toRandomAccessVector();
			IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;
			// The right vector's size sets how many elements are touched; left elements past
			// rghtLen are left unchanged, and with rghtLen 0 the loop does nothing.
			int rghtLen = rght.size();
			// The index check runs before the block is read, so the range of rghtLen elements from
			// index 0 is checked against the left before any write.
			lft.checkIndex(0, rghtLen);
			ArrayLongVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			// Block and position are re-read together in each round so the offset computed below
			// always matches the block it was validated with; a block from one read paired with a
			// position from another could address the wrong slots.
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			// The long position is reduced to an int offset inside the block; right element i
			// lands at block offset lftBlockAddr + i.
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				lftBlock.addLong(lftBlockAddr + i, rght.readLong(i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			AVector rght = (AVector) right.toRandomAccessVector();
			IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			ArrayLongVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				// Only non-negative right values are added: -3 gives max(0, -3) = 0 and leaves the
				// element as is, while 5 adds 5.
				lftBlock.addLong(lftBlockAddr + i, Math.max(0, rght.readLong(i)));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			AVector rght = (AVector) right.toRandomAccessVector();
			IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			ArrayLongVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				// Only negative right values are added: 4 gives min(0, 4) = 0, while -6 adds -6.
				lftBlock.addLong(lftBlockAddr + i, Math.min(0, rght.readLong(i)));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void minus(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			AVector rght = (AVector) right.toRandomAccessVector();
			IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			ArrayLongVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				// Subtraction goes through addLong with the negated right value, so minus uses the
				// same write path as plus.
				lftBlock.addLong(lftBlockAddr + i, -rght.readLong(i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			AVector rght = (AVector) right.toRandomAccessVector();
			IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			ArrayLongVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				// Positive right values are subtracted: 5 subtracts 5, while -3 becomes 0 and
				// changes nothing.
				lftBlock.addLong(lftBlockAddr + i, -Math.max(0, rght.readLong(i)));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			AVector rght = (AVector) right.toRandomAccessVector();
			IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			ArrayLongVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				// Negative right values are subtracted, which raises the left: -4 gives -min(0,
				// -4) = 4 added, while 7 gives 0.
				lftBlock.addLong(lftBlockAddr + i, -Math.min(0, rght.readLong(i)));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void copyFrom(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			AVector rght = (AVector) right.toRandomAccessVector();
			IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			ArrayLongVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				// Unlike the arithmetic operations, this overwrites the first rghtLen elements
				// with writeLong instead of adding to them.
				lftBlock.writeLong(lftBlockAddr + i, rght.readLong(i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public boolean equals(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			// Sizes are compared first so vectors of different length return false without reading
			// the block; equal size also means the loop below compares every element of both.
			if (right.size() != left.size()) {
				return false;
			}
			AVector rght = (AVector) right.toRandomAccessVector();
			IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			ArrayLongVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				// Returns false on the first mismatching element; elements after it are not read.
				if (rght.readLong(i) != lftBlock.readLong(lftBlockAddr + i)) {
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
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		Object fence = acquireFence();
		try {
			AVector rght = (AVector) right.toRandomAccessVector();
			IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			ArrayLongVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			// On an invalid first read, the work is handed to slowApplyAsLong, which takes its own
			// fence and repeats the setup with the volatile retry loop; the return skips the loop
			// below so the operator is not applied twice, and this method's finally still releases
			// the outer fence.
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				slowApplyAsLong(left, right, operator);
				return;
			}
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				applyOperation(i, operator, rght, lftBlock, lftBlockAddr);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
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
	 * Retry path for applyAsLong: same setup, but it loops on volatile reads until validateBlock
	 * accepts a block and position pair, then applies the operator to each element.
	 */
	protected void slowApplyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		Object fence = acquireFence();
		try {
			AVector rght = (AVector) right.toRandomAccessVector();
			IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			ArrayLongVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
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
	 * Reads the current left element at lftBlockAddr + i as the first operand and right element i
	 * as the second, and writes the result back to the same slot; with (a, b) -> a * b, left 3 and
	 * right 4 store 12.
	 */
	public static void applyOperation(int i, LongBinaryOperator operator, IVector rght,
			ArrayLongVector lftBlock, int lftBlockAddr) {
		lftBlock.writeLong(lftBlockAddr + i,
				operator.applyAsLong(lftBlock.readLong(lftBlockAddr + i), rght.readLong(i)));
	}

}
