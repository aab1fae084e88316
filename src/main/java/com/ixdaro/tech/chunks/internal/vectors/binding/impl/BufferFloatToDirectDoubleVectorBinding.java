/*
 * Applies element-wise arithmetic in place, with a float vector as the right operand and a double
 * vector whose memory is reached through UNSAFE as the left operand. Each operation follows the
 * same path. It acquires a fence stamp and casts both vectors to their block-backed forms. It
 * checks that the left vector covers the right one's length and settles a valid block/position
 * pair for each side. Then it walks the right length, widening each float to double and writing
 * the result over the left element. The stamp is released in a finally block, so it is released
 * even when a step throws.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.internal.vectors.buffer.impl.BufferFloatVectorBlock;
import com.ixdaro.tech.chunks.internal.vectors.direct.impl.DirectDoubleVectorBlock;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Every left operand is written in place and every right operand is only read; the right vector's
 * size alone sets how many elements are touched.
 */
public class BufferFloatToDirectDoubleVectorBinding extends AVectorBinding {

	/**
	 * Adds each right float to the matching left double, for example left [1.0, 2.0] plus right
	 * [0.5f, -1f] gives [1.5, 1.0].
	 */
	@Override
	public void plus(IVector left, IVector right) {

		// The stamp is held for the whole read-modify-write pass and is released in the finally
		// block only when acquireFence returned one.
		final Object stamp = acquireFence();
		try {
			// The generic argument is not checked by these casts, so a right vector whose block is
			// not a BufferFloatVectorBlock only fails with ClassCastException when getBlock's
			// result is assigned below.
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>) right;
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

			// The left vector must accept indices 0 to rghtLen; a right vector of size 0 passes
			// this and makes the loop below do nothing.
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			// A plain read of block and position can pair a block with a position that does not
			// belong to it, so after a failed check both are re-read through the volatile getters
			// until validateBlock accepts the pair; the loop has no retry limit.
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

			// The right side is addressed by an int offset passed to readFloat plus the element
			// index, while the left side is a raw address from getPos that advances Double.BYTES
			// per element; the two must stay in step.
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			long lftPos = getPos(lftBlock, lftPosition, 3);
			for (int i = 0; i < rghtLen; i++) {
				// The float is widened to double before the addition, so a right value of 0.1f
				// adds 0.10000000149011612 rather than 0.1.
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + rghtBlock.readFloat(rghtBlockAddr + i));
				lftPos += Double.BYTES;
			}

		} finally {
			// The stamp is null-checked because releaseFence is only paired with a non-null
			// acquire.
			if (stamp != null) {
				releaseFence(stamp);
			}
		}
	}

	/**
	 * Adds only the non-negative part of each right value; negatives contribute zero.
	 */
	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		final Object stamp = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>) right;
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferFloatVectorBlock rghtBlock = rght.getBlock();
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
				// Math.max with 0f clamps negatives, so right [-1.5f, 2f] onto left [10.0, 10.0]
				// gives [10.0, 12.0].
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + Math.max(0f, rghtBlock.readFloat(rghtBlockAddr + i)));
				lftPos += Double.BYTES;
			}

		} finally {
			if (stamp != null) {
				releaseFence(stamp);
			}
		}
	}

	/**
	 * Adds only the non-positive part of each right value, so left values can only stay the same
	 * or decrease.
	 */
	@Override
	public void plusNegativeValues(IVector left, IVector right) {

		final Object stamp = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>) right;
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferFloatVectorBlock rghtBlock = rght.getBlock();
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
				// Math.min with 0f keeps negatives and zeroes positives, so right [-1.5f, 2f] onto
				// left [10.0, 10.0] gives [8.5, 10.0].
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + Math.min(0f, rghtBlock.readFloat(rghtBlockAddr + i)));
				lftPos += Double.BYTES;
			}

		} finally {
			if (stamp != null) {
				releaseFence(stamp);
			}
		}
	}

	/**
	 * Subtracts each right float, widened to double, from the matching left element.
	 */
	@Override
	public void minus(IVector left, IVector right) {

		final Object stamp = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>) right;
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferFloatVectorBlock rghtBlock = rght.getBlock();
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
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - rghtBlock.readFloat(rghtBlockAddr + i));
				lftPos += Double.BYTES;
			}

		} finally {
			if (stamp != null) {
				releaseFence(stamp);
			}
		}
	}

	/**
	 * Subtracts only positive right values, so left values can only stay the same or decrease.
	 */
	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		final Object stamp = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>) right;
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferFloatVectorBlock rghtBlock = rght.getBlock();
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
				// With right [-1.5f, 2f] and left [10.0, 10.0], the clamp turns -1.5f into 0,
				// giving [10.0, 8.0].
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - Math.max(0f, rghtBlock.readFloat(rghtBlockAddr + i)));
				lftPos += Double.BYTES;
			}

		} finally {
			if (stamp != null) {
				releaseFence(stamp);
			}
		}
	}

	/**
	 * Subtracts only negative right values, which raises the left element by their magnitude.
	 */
	@Override
	public void minusNegativeValues(IVector left, IVector right) {

		final Object stamp = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>) right;
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferFloatVectorBlock rghtBlock = rght.getBlock();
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
				// With right [-1.5f, 2f] and left [10.0, 10.0], subtracting min(0, x) gives [11.5,
				// 10.0].
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - Math.min(0f, rghtBlock.readFloat(rghtBlockAddr + i)));
				lftPos += Double.BYTES;
			}

		} finally {
			if (stamp != null) {
				releaseFence(stamp);
			}
		}
	}

	/**
	 * Overwrites the first rghtLen left elements with the right floats widened to double; left
	 * elements beyond that length are left untouched.
	 */
	@Override
	public void copyFrom(IVector left, IVector right) {

		final Object stamp = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>) right;
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferFloatVectorBlock rghtBlock = rght.getBlock();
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
				// Unlike the arithmetic methods, the old left value is never read here, only
				// replaced.
				UNSAFE.putDouble(lftPos, rghtBlock.readFloat(rghtBlockAddr + i));
				lftPos += Double.BYTES;
			}

		} finally {
			if (stamp != null) {
				releaseFence(stamp);
			}
		}
	}

	@Override
	public boolean equals(IVector left, IVector right) {
		return false;
	}

	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}
	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}


	/**
	 * Combines each left double with the matching right float through the caller's operator,
	 * storing operator(left, right) back into left.
	 */
	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		final Object stamp = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>) right;
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			// Instead of spinning on the volatile getters like the other methods, an invalid pair
			// on either side hands the whole pass to slowApplyAsDouble; no element has been
			// written yet at this point, so restarting from index 0 does not apply the operator
			// twice.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				slowApplyAsDouble(left, right, operator);
				return;
			}

			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			// The right pair has already been validated here, but the slow path re-reads both
			// sides from scratch.
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				slowApplyAsDouble(left, right, operator);
				return;
			}

			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			long lftPos = getPos(lftBlock, lftPosition, 3);
			for (int i = 0; i < rghtLen; i++) {
				// The operator is invoked once per element in index order, so a stateful operator
				// sees elements 0 to rghtLen-1 in sequence.
				applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftPos);
				lftPos += Double.BYTES;
			}

		} finally {
			if (stamp != null) {
				releaseFence(stamp);
			}
		}
	}

	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Runs the same operator pass as applyAsDouble but resolves both sides with the volatile retry
	 * loops. When reached from applyAsDouble, it acquires its own stamp while the caller's stamp
	 * is still held, and releases it before the caller releases its own.
	 */
	protected void slowApplyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		// This stamp is independent of any stamp held by a caller and is released in this method's
		// own finally block.
		final Object stamp = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector<BufferFloatVectorBlock>) right;
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferFloatVectorBlock rghtBlock = rght.getBlock();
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
				lftPos += Double.BYTES;
			}

		} finally {
			if (stamp != null) {
				releaseFence(stamp);
			}
		}
	}

	/**
	 * Reads the right float at offset rghtBlockAddr + i and the left double at the absolute
	 * address lftPos, and passes the left value first as the operator's first argument. Callers
	 * must advance lftPos themselves because only i moves the right side.
	 */
	public static void applyOperation(int i,
			DoubleBinaryOperator operator,
			BufferFloatVectorBlock rghtBlock,
			int rghtBlockAddr,
			long lftPos) {
		// For example, with operator (a, b) -> a * b, a left value of 3.0 and a right value of 2f,
		// 6.0 is stored at lftPos.
		UNSAFE.putDouble(lftPos, operator.applyAsDouble(UNSAFE.getDouble(lftPos), rghtBlock.readFloat(rghtBlockAddr + i)));
	}
}
