/*
 * Element-wise long arithmetic, copying and comparison between a left vector backed by a
 * BufferLongVectorBlock and a right vector backed by a DirectLongVectorBlock, with results written
 * in place into the left vector. Each implemented operation follows the same path: acquire a
 * fence, cast both vectors to their block types, check the left range against the right length,
 * take a validated block/position snapshot of each side, then walk the right side by raw address
 * while indexing the left block by element. The right vector is only read; the left one is
 * changed, except by equals. The int, double and float variants are not supported and throw.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.internal.vectors.buffer.impl.BufferLongVectorBlock;
import com.ixdaro.tech.chunks.internal.vectors.direct.impl.DirectLongVectorBlock;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

public class DirectLongToBufferLongVectorBinding extends AVectorBinding {

	/**
	 * Adds each right element to the matching left element; left elements at indexes at or past
	 * the right length are left unchanged, and an empty right vector changes nothing.
	 */
	@Override
	public void plus(IVector left, IVector right) {
		// The fence may be null, which is why the finally block checks it before releasing; every
		// method below pairs acquire and release the same way.
		var fence = acquireFence();
		try {
			// The casts assume the caller passes a buffer-backed left and a direct-backed right;
			// any other block type fails here with a ClassCastException before anything is
			// written.
			@SuppressWarnings("unchecked")
			var rght = (IBlockVector<DirectLongVectorBlock>) right;
			@SuppressWarnings("unchecked")
			var lft = (IBlockVector<BufferLongVectorBlock>) left;

			final int rghtLen = rght.size();
			// Run before any block is read, so a left vector too short for rghtLen elements is
			// rejected before any write happens.
			lft.checkIndex(0, rghtLen);
			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// The cheap plain reads are tried first; only when validateBlock rejects that
			// block/position pair does the loop re-read both through the volatile getters,
			// repeating until it gets a pair that validates together.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			var lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			// Turns the validated right block and position into a raw memory address that
			// UNSAFE.getLong can read directly.
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			// The left side is addressed by element index within its block, not by byte address,
			// so i is added to this base unscaled.
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {

				// Long addition wraps on overflow, e.g. Long.MAX_VALUE plus 1 stores
				// Long.MIN_VALUE.
				lftBlock.addLong(lftBlockAddr + i, UNSAFE.getLong(rghtPos));
				// Moves the raw address forward by 8 bytes, the width of one long, so element i is
				// read at the base address plus 8*i.
				rghtPos += 8L;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the positive part of each right element: a right value of 7 adds 7, while -5 adds
	 * max(0, -5) = 0 and leaves the left element as it was.
	 */
	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		var fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			var rght = (IBlockVector<DirectLongVectorBlock>) right;
			@SuppressWarnings("unchecked")
			var lft = (IBlockVector<BufferLongVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			var lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				lftBlock.addLong(lftBlockAddr + i, Math.max(0L, UNSAFE.getLong(rghtPos)));
				rghtPos += 8L;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the negative part of each right element: -4 adds -4, while 9 adds min(0, 9) = 0.
	 */
	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		var fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			var rght = (IBlockVector<DirectLongVectorBlock>) right;
			@SuppressWarnings("unchecked")
			var lft = (IBlockVector<BufferLongVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			var lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				lftBlock.addLong(lftBlockAddr + i, Math.min(0L, UNSAFE.getLong(rghtPos)));
				rghtPos += 8L;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts by adding the negated right value; negating Long.MIN_VALUE gives Long.MIN_VALUE
	 * again, so that one value is added rather than subtracted.
	 */
	@Override
	public void minus(IVector left, IVector right) {
		var fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			var rght = (IBlockVector<DirectLongVectorBlock>) right;
			@SuppressWarnings("unchecked")
			var lft = (IBlockVector<BufferLongVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			var lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {

				lftBlock.addLong(lftBlockAddr + i, -UNSAFE.getLong(rghtPos));
				rghtPos += 8L;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only positive right values: 7 adds -7 to the left element, while -3 adds -max(0,
	 * -3) = 0.
	 */
	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		var fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			var rght = (IBlockVector<DirectLongVectorBlock>) right;
			@SuppressWarnings("unchecked")
			var lft = (IBlockVector<BufferLongVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			var lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				lftBlock.addLong(lftBlockAddr + i, -Math.max(0L, UNSAFE.getLong(rghtPos)));
				rghtPos += 8L;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only negative right values, which raises the left element: -3 adds -min(0, -3) =
	 * 3, while 7 adds 0.
	 */
	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		var fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			var rght = (IBlockVector<DirectLongVectorBlock>) right;
			@SuppressWarnings("unchecked")
			var lft = (IBlockVector<BufferLongVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			var lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				lftBlock.addLong(lftBlockAddr + i, -Math.min(0L, UNSAFE.getLong(rghtPos)));
				rghtPos += 8L;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Overwrites the first rghtLen left elements with the right values instead of accumulating
	 * into them; later left elements keep their old values.
	 */
	@Override
	public void copyFrom(IVector left, IVector right) {
		var fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			var rght = (IBlockVector<DirectLongVectorBlock>) right;
			@SuppressWarnings("unchecked")
			var lft = (IBlockVector<BufferLongVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			var lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				lftBlock.writeLong(lftBlockAddr + i, UNSAFE.getLong(rghtPos));
				rghtPos += 8L;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * True only when both sizes match and every element pair is equal; two empty vectors compare
	 * equal.
	 */
	@Override
	public boolean equals(IVector left, IVector right) {
		var fence = acquireFence();
		try {
			// Comparing sizes first keeps a longer left vector from passing on a matching prefix
			// alone.
			if (right.size() != left.size()) {
				return false;
			}
			@SuppressWarnings("unchecked")
			var rght = (IBlockVector<DirectLongVectorBlock>) right;
			@SuppressWarnings("unchecked")
			var lft = (IBlockVector<BufferLongVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			var lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				// Returns at the first mismatch; the finally block still releases the fence on
				// this early return.
				if (UNSAFE.getLong(rghtPos) != lftBlock.readLong(lftBlockAddr + i)) {
					return false;
				}
				rghtPos += 8L;
			}
			return true;
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Only the long operator form is implemented for this pairing of block types.
	 */
	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Applies the operator to each element pair and stores the result in the left element. Unlike
	 * the other operations it does not retry a failed snapshot itself.
	 */
	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		var fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			var rght = (IBlockVector<DirectLongVectorBlock>) right;
			@SuppressWarnings("unchecked")
			var lft = (IBlockVector<BufferLongVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			final DirectLongVectorBlock rghtBlock = rght.getBlock();
			final long rghtPosition = rght.getPosition();

			// If the snapshot of either side fails validation, the whole operation is handed to
			// slowApplyAsLong and nothing has been written yet; the fence taken above stays held
			// until that call returns.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				slowApplyAsLong(left, right, operator);
				return;
			}

			final var lftBlock = lft.getBlock();
			final long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				slowApplyAsLong(left, right, operator);
				return;
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; i++) {
				applyOperation(i, operator, rghtPos, lftBlock, lftBlockAddr);
				rghtPos += 8L;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * The double and float operator forms throw unconditionally, as the int form does.
	 */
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
	 * Retrying form of applyAsLong: it takes its own fence and repeats the cast and range check,
	 * then loops on the volatile getters until each block/position pair validates, as the
	 * arithmetic methods do. When reached from applyAsLong it runs while the caller's fence is
	 * still held.
	 */
	protected void slowApplyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		var fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			var rght = (IBlockVector<DirectLongVectorBlock>) right;
			@SuppressWarnings("unchecked")
			var lft = (IBlockVector<BufferLongVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			var lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; i++) {
				applyOperation(i, operator, rghtPos, lftBlock, lftBlockAddr);
				rghtPos += 8L;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Reads the left element at lftBlockAddr + i and the right long at the raw address rghtPos,
	 * passes them to the operator in that order (left first, right second), and writes the result
	 * back to the same left slot. For example, with subtraction as the operator, left 10 and right
	 * 3 store 7. The caller advances rghtPos by 8 bytes per element, while i indexes the left
	 * block directly.
	 */
	public static void applyOperation(final int i, final LongBinaryOperator operator, final long rghtPos,
			final BufferLongVectorBlock lftBlock, final int lftBlockAddr) {
		lftBlock.writeLong(lftBlockAddr + i,
				operator.applyAsLong(lftBlock.readLong(lftBlockAddr + i), UNSAFE.getLong(rghtPos)));
	}

}
