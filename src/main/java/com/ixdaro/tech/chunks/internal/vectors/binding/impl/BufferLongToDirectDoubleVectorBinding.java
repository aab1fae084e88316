/*
 * Applies element-wise arithmetic from a long vector held in a BufferLongVectorBlock onto a double
 * vector whose elements are read and written in memory through UNSAFE; the left vector is the one
 * modified. Each operation acquires a fence, casts both arguments to block vectors and checks the
 * left vector against the right vector's length. It then settles on a consistent block and
 * position for each side, walks both sides in step, and releases the fence in a finally block.
 * Each long is widened to double before it meets the left value, so longs beyond 2^53 in magnitude
 * may round. The int, long and float apply variants throw UnsupportedOperationException, and
 * applyAsDouble falls back to slowApplyAsDouble when its first plain reads fail validation.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.internal.vectors.buffer.impl.BufferLongVectorBlock;
import com.ixdaro.tech.chunks.internal.vectors.direct.impl.DirectDoubleVectorBlock;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * A binding that takes an {@link IVector}'s a {@link IBlockVector} of a {@link BufferLongVectorBlock}, and applies the bound implementation on it.
 *
 */
public class BufferLongToDirectDoubleVectorBinding extends AVectorBinding {
	@Override
	public void plus(IVector left, IVector right) {
		// The fence may come back null, so the finally block releases it only when it is not. It
		// is released even when a cast, the index check or the loop throws.
		final Object fence = acquireFence();
		try {
			// These are unchecked casts: an argument that is not an IBlockVector fails here with
			// ClassCastException before any memory is touched, while the generic block type itself
			// is not checked at runtime because of erasure.
			@SuppressWarnings("unchecked") final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
			@SuppressWarnings("unchecked") final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;
			// The right vector's size drives the loop, so when the left vector is longer only its
			// first rghtLen elements change. A size of zero runs no iterations but still performs
			// the index check and block validation below.
			final int rghtLen = rght.size();
			// The range starting at 0 with the right vector's length is checked on the left vector
			// before any write, so the span the loop is about to write is validated first.
			lft.checkIndex(0, rghtLen);

			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// This is the fast path: the plain reads are kept when validateBlock accepts the pair,
			// and only a failed check leads to the loop of volatile reads.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// This spins until a block and position read together through the volatile getters
				// pass validateBlock. The assignments inside the condition leave the last,
				// accepted pair in the locals used below. There is no back-off or limit, so it
				// loops for as long as validation keeps failing.
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
					/* Do nothing */
				}
			}

			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			// The left side gets the same treatment, independently, after the right side has been
			// settled; each side's pair is validated on its own.
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
					/* Do nothing */
				}
			}

			// Converts the right vector's position into the base index passed to readLong. Element
			// i is then read at this base plus i, whereas the left side is walked by a byte
			// address.
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

			// This is the absolute address of the left vector's first double, taken from its
			// validated block and position. It advances by Double.BYTES per element, so element 2
			// lies 16 bytes past the start.
			long lftPos = getPos(lftBlock, lftPosition, 3);
			for (int i = 0;i < rghtLen;i++) {
				// The long is promoted to double before the sum, so left 1.5 and right 2 store
				// 3.5. The read and the write are two separate UNSAFE calls, not one atomic step.
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + rghtBlock.readLong(rghtBlockAddr + i));
				lftPos += Double.BYTES;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Same flow as plus, but each right value is clamped below at zero before it is added.
	 */
	@Override
	public void plusPositiveValues(final IVector left, final IVector right) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked") final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
			@SuppressWarnings("unchecked") final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
					/* Do nothing */
				}
			}

			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
					/* Do nothing */
				}
			}

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

			long lftPos = getPos(lftBlock, lftPosition, 3);
			for (int i = 0;i < rghtLen;i++) {
				// Math.max(0, long) resolves to the long overload, so right values -3 and 5 add 0
				// and 5; negative entries leave their left counterparts unchanged.
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + Math.max(0, rghtBlock.readLong(rghtBlockAddr + i)));
				lftPos += Double.BYTES;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Same flow as plus, but only non-positive right values contribute.
	 */
	@Override
	public void plusNegativeValues(final IVector left, final IVector right) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked") final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
			@SuppressWarnings("unchecked") final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
					/* Do nothing */
				}
			}

			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
					/* Do nothing */
				}
			}

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

			long lftPos = getPos(lftBlock, lftPosition, 3);
			for (int i = 0;i < rghtLen;i++) {
				// Math.min(0, x) keeps negatives and turns positives into 0, so right values -3
				// and 5 change the left elements by -3 and 0.
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + Math.min(0, rghtBlock.readLong(rghtBlockAddr + i)));
				lftPos += Double.BYTES;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Same flow as plus, but each widened right value is subtracted from the left one.
	 */
	@Override
	public void minus(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked") final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
			@SuppressWarnings("unchecked") final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
					/* Do nothing */
				}
			}

			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
					/* Do nothing */
				}
			}

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

			long lftPos = getPos(lftBlock, lftPosition, 3);
			for (int i = 0;i < rghtLen;i++) {
				// For left 10.0 and right 4 the stored value is 6.0.
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - rghtBlock.readLong(rghtBlockAddr + i));
				lftPos += Double.BYTES;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only positive right values; negative ones are clamped to zero and leave the left
	 * element unchanged.
	 */
	@Override
	public void minusPositiveValues(final IVector left, final IVector right) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked") final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
			@SuppressWarnings("unchecked") final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
					/* Do nothing */
				}
			}

			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
					/* Do nothing */
				}
			}

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

			long lftPos = getPos(lftBlock, lftPosition, 3);
			for (int i = 0;i < rghtLen;i++) {
				// Right values -3 and 5 change the left elements by 0 and -5.
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - Math.max(0, rghtBlock.readLong(rghtBlockAddr + i)));
				lftPos += Double.BYTES;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts the right value only where it is negative, which raises the left element by its
	 * magnitude.
	 */
	@Override
	public void minusNegativeValues(final IVector left, final IVector right) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked") final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
			@SuppressWarnings("unchecked") final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
					/* Do nothing */
				}
			}

			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
					/* Do nothing */
				}
			}

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

			long lftPos = getPos(lftBlock, lftPosition, 3);
			for (int i = 0;i < rghtLen;i++) {
				// Subtracting min(0, x) for right values -3 and 5 changes the left elements by +3
				// and 0.
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - Math.min(0, rghtBlock.readLong(rghtBlockAddr + i)));
				lftPos += Double.BYTES;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Overwrites the first rghtLen left elements with the right values, ignoring their previous
	 * contents.
	 */
	@Override
	public void copyFrom(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked") final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
			@SuppressWarnings("unchecked") final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
					/* Do nothing */
				}
			}

			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
					/* Do nothing */
				}
			}

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

			long lftPos = getPos(lftBlock, lftPosition, 3);
			for (int i = 0;i < rghtLen;i++) {
				// The long reaches putDouble through widening conversion, so 7 is stored as 7.0,
				// and longs above 2^53 may round to the nearest representable double.
				UNSAFE.putDouble(lftPos, rghtBlock.readLong(rghtBlockAddr + i));
				lftPos += Double.BYTES;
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
	 * Of the apply family, only the double variant is supported here; this one and the long and
	 * float variants throw with the class name in the message.
	 */
	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Preparation matches the arithmetic methods, except that a failed plain validation on either
	 * side hands the whole call to slowApplyAsDouble instead of spinning here.
	 */
	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked") final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
			@SuppressWarnings("unchecked") final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// The return still runs the finally block, so this method's fence is released only
				// after slowApplyAsDouble returns; that method acquires and releases a fence of
				// its own and re-reads both sides from scratch.
				slowApplyAsDouble(left, right, operator);
				return;
			}

			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				// The right pair was already accepted at this point, yet the fallback redoes
				// validation for both sides.
				slowApplyAsDouble(left, right, operator);
				return;
			}

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

			long lftPos = getPos(lftBlock, lftPosition, 3);
			for (int i = 0;i < rghtLen;i++) {
				// The left element's address is passed already advanced, while the right element
				// is located by index i from its base.
				applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftPos);
				lftPos += Double.BYTES;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Fallback for applyAsDouble with the same loop, but each side whose plain read fails
	 * validation is re-read through the volatile getters until it passes, so it may spin without
	 * limit.
	 */
	protected void slowApplyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked") final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
			@SuppressWarnings("unchecked") final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
					/* Do nothing */
				}
			}

			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
					/* Do nothing */
				}
			}

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

			long lftPos = getPos(lftBlock, lftPosition, 3);
			for (int i = 0;i < rghtLen;i++) {
				applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftPos);
				lftPos += Double.BYTES;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Updates one left element in place: the double at lftPos and the long at rghtBlockAddr + i,
	 * widened to double, go to the operator in that order, and the result overwrites the left
	 * element. With a multiplying operator, left 2.5 and right 4 become 10.0. It takes no fence
	 * and does no validation, so callers must pass an already validated block and address.
	 */
	public static void applyOperation(final int i, final DoubleBinaryOperator operator, final BufferLongVectorBlock rghtBlock, final int rghtBlockAddr, final long lftPos) {
		UNSAFE.putDouble(lftPos, operator.applyAsDouble(UNSAFE.getDouble(lftPos), rghtBlock.readLong(rghtBlockAddr + i)));
	}
}
