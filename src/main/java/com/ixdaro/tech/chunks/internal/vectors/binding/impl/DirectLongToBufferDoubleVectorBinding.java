/*
 * Combines a vector of doubles held in a buffer block (left) with a vector of longs held in a
 * direct-memory block (right), writing the results into the left vector element by element. Every
 * operation follows the same path. It takes a fence stamp, checks that the left vector can hold as
 * many elements as the right one has, and reads a consistent block/position pair for each side. It
 * then walks the right side's raw memory 8 bytes at a time with UNSAFE while indexing the left
 * block by element. The stamp is released in a finally block, so a failed check or a throwing
 * operator still releases it.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.internal.vectors.buffer.impl.BufferDoubleVectorBlock;
import com.ixdaro.tech.chunks.internal.vectors.direct.impl.DirectLongVectorBlock;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * The left argument must be backed by a BufferDoubleVectorBlock and the right by a
 * DirectLongVectorBlock, because every method casts them without checking.
 */
public class DirectLongToBufferDoubleVectorBinding extends AVectorBinding {

	/**
	 * Adds each right long, converted to double, onto the matching left element; for example, left
	 * 1.5 and right 2 give 3.5.
	 */
	@Override
	public void plus(final IVector left, final IVector right) {
		// The stamp may be null, in which case nothing is released at the end; every method here
		// follows this pattern.
		final Object stamp = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
			// The right vector's size drives the loop, so an empty right vector leaves the left
			// untouched.
			final int rghtLen = rght.size();
			// Range-checks the left vector for the whole run before any write, so an over-long
			// right vector fails up front rather than after writing only part of its elements.
			lft.checkIndex(0, rghtLen);
			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// A cheap plain read is tried first. Only if the pair fails validation does the code
			// spin on volatile reads until a pair validates. There is no bound or back-off, so the
			// thread keeps looping while the pair stays inconsistent.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (true) {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
					if (ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
						break;
					}
				}
			}
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			// Same read-then-spin scheme as for the right side, applied to the left buffer block
			// and its position.
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (true) {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
					if (ABlockVector.validateBlock(lftBlock, lftPosition)) {
						break;
					}
				}
			}
			// Turns the right block and position into a raw address; the loop then advances it by
			// 8 bytes, the width of one long.
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			// The left side is addressed by element index within its block, not by byte offset, so
			// the loop adds i to this base.
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				// Longs beyond 2^53 in magnitude are rounded when converted to double.
				lftBlock.addDouble(lftBlockAddr + i, UNSAFE.getLong(rghtPos));
				rghtPos += 8;
			}
		} finally {
			if (stamp != null)
				releaseFence(stamp);
		}
	}

	/**
	 * Adds only the positive part of each right value: a right value of -5 adds 0, and 7 adds 7.0.
	 */
	@Override
	public void plusPositiveValues(final IVector left, final IVector right) {
		final Object stamp = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (true) {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
					if (ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
						break;
					}
				}
			}
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (true) {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
					if (ABlockVector.validateBlock(lftBlock, lftPosition)) {
						break;
					}
				}
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				// Math.max runs on longs, so the clamp happens before the conversion to double.
				lftBlock.addDouble(lftBlockAddr + i, Math.max(0, UNSAFE.getLong(rghtPos)));
				rghtPos += 8;
			}
		} finally {
			if (stamp != null)
				releaseFence(stamp);
		}
	}

	/**
	 * Adds only the negative part of each right value: -4 adds -4.0, and 9 adds 0.
	 */
	@Override
	public void plusNegativeValues(final IVector left, final IVector right) {
		final Object stamp = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (true) {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
					if (ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
						break;
					}
				}
			}
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (true) {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
					if (ABlockVector.validateBlock(lftBlock, lftPosition)) {
						break;
					}
				}
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				lftBlock.addDouble(lftBlockAddr + i, Math.min(0, UNSAFE.getLong(rghtPos)));
				rghtPos += 8;
			}
		} finally {
			if (stamp != null)
				releaseFence(stamp);
		}
	}

	/**
	 * Subtracts each right value from the matching left element by adding its negation; left 10.0
	 * and right 3 give 7.0.
	 */
	@Override
	public void minus(final IVector left, final IVector right) {
		final Object stamp = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (true) {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
					if (ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
						break;
					}
				}
			}
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (true) {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
					if (ABlockVector.validateBlock(lftBlock, lftPosition)) {
						break;
					}
				}
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				// The negation is done in long arithmetic before conversion, so Long.MIN_VALUE
				// stays Long.MIN_VALUE and is added as a large negative double.
				lftBlock.addDouble(lftBlockAddr + i, -UNSAFE.getLong(rghtPos));
				rghtPos += 8;
			}
		} finally {
			if (stamp != null)
				releaseFence(stamp);
		}
	}

	/**
	 * Subtracts only positive right values: right 6 takes 6.0 off the left, and right -6 leaves it
	 * unchanged.
	 */
	@Override
	public void minusPositiveValues(final IVector left, final IVector right) {
		final Object stamp = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (true) {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
					if (ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
						break;
					}
				}
			}
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (true) {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
					if (ABlockVector.validateBlock(lftBlock, lftPosition)) {
						break;
					}
				}
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				lftBlock.addDouble(lftBlockAddr + i, -Math.max(0, UNSAFE.getLong(rghtPos)));
				rghtPos += 8;
			}
		} finally {
			if (stamp != null)
				releaseFence(stamp);
		}
	}

	/**
	 * Subtracts only negative right values, which raises the left element: right -4 gives -min(0,
	 * -4) = 4, so left 1.0 becomes 5.0, while right 4 adds 0.
	 */
	@Override
	public void minusNegativeValues(final IVector left, final IVector right) {
		final Object stamp = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (true) {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
					if (ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
						break;
					}
				}
			}
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (true) {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
					if (ABlockVector.validateBlock(lftBlock, lftPosition)) {
						break;
					}
				}
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				lftBlock.addDouble(lftBlockAddr + i, -Math.min(0, UNSAFE.getLong(rghtPos)));
				rghtPos += 8;
			}
		} finally {
			if (stamp != null)
				releaseFence(stamp);
		}
	}

	/**
	 * Overwrites the first size() left elements with the right values converted to double; any
	 * left elements past that count keep their old values.
	 */
	@Override
	public void copyFrom(final IVector left, final IVector right) {
		final Object stamp = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (true) {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
					if (ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
						break;
					}
				}
			}
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (true) {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
					if (ABlockVector.validateBlock(lftBlock, lftPosition)) {
						break;
					}
				}
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				// Unlike the arithmetic methods, this writes the value instead of adding to the
				// existing one.
				lftBlock.writeDouble(lftBlockAddr + i, UNSAFE.getLong(rghtPos));
				rghtPos += 8;
			}
		} finally {
			if (stamp != null)
				releaseFence(stamp);
		}
	}

	@Override
	public boolean equals(final IVector left, final IVector right) {
		return false;
	}

	/**
	 * Only double operators are supported for this pair of block types; the int, long and float
	 * variants throw on every call.
	 */
	@Override
	public void applyAsInt(final IVector left, final IVector right, final IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsLong(final IVector left, final IVector right, final LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Fast path for a caller-supplied operator. It makes a single plain read per side and hands
	 * off to slowApplyAsDouble as soon as either pair fails validation.
	 */
	@Override
	public void applyAsDouble(final IVector left, final IVector right, final DoubleBinaryOperator operator) {
		final Object stamp = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			final DirectLongVectorBlock rghtBlock = rght.getBlock();
			final long rghtPosition = rght.getPosition();
			// An inconsistent block/position pair falls back to the spinning variant
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// The slow path takes its own stamp while this one is still held. This method's
				// finally block releases the outer stamp after the slow path returns, and the
				// return skips the fast loop.
				slowApplyAsDouble(left, right, operator);
				return;
			}
			final BufferDoubleVectorBlock lftBlock = lft.getBlock();
			final long lftPosition = lft.getPosition();
			// If the left pair fails, the slow path re-reads both sides from scratch, including
			// the right pair that already passed here.
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				slowApplyAsDouble(left, right, operator);
				return;
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				// The element index and the byte address advance together: i picks the left
				// element, and rghtPos moves 8 bytes per step.
				applyOperation(i, operator, rghtPos, lftBlock, lftBlockAddr);
				rghtPos += 8;
			}
		} finally {
			if (stamp != null)
				releaseFence(stamp);
		}
	}

	@Override
	public void applyAsFloat(final IVector left, final IVector right, final FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Same result as applyAsDouble, but it resolves each block/position pair by spinning on
	 * volatile reads instead of giving up, so it only returns once both pairs have validated.
	 */
	protected void slowApplyAsDouble(final IVector left, final IVector right, final DoubleBinaryOperator operator) {
		final Object stamp = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (true) {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
					if (ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
						break;
					}
				}
			}
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (true) {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
					if (ABlockVector.validateBlock(lftBlock, lftPosition)) {
						break;
					}
				}
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				applyOperation(i, operator, rghtPos, lftBlock, lftBlockAddr);
				rghtPos += 8;
			}
		} finally {
			if (stamp != null)
				releaseFence(stamp);
		}
	}

	/**
	 * Applies the operator to one element, passing the current left double as the first argument
	 * and the right long, converted to double, as the second, then stores the result back at the
	 * same left index. For example, a multiply operator with left 2.0 and right 3 writes 6.0. It
	 * is static and stateless, so callers outside this binding can reuse it.
	 */
	public static void applyOperation(final int i, final DoubleBinaryOperator operator, final long rghtPos,
			final BufferDoubleVectorBlock lftBlock, final int lftBlockAddr) {
		// The left element is read before the write, so operators that depend on the old value see
		// it unchanged.
		lftBlock.writeDouble(lftBlockAddr + i,
				operator.applyAsDouble(lftBlock.readDouble(lftBlockAddr + i), UNSAFE.getLong(rghtPos)));
	}

}
