/*
 * Applies element-wise long operations from a right vector backed by BufferLongVectorBlock into a
 * left vector backed by ArrayLongVector, changing the left values in place. Each operation takes a
 * fence, casts both arguments and calls lft.checkIndex(0, right size) before any block is read. It
 * then resolves each side's block and position with plain getters, switching to volatile getters
 * in a retry loop whenever validateBlock rejects the pair. Both positions become int base indexes,
 * and one loop walks both blocks in step for right.size() elements. The fence is released in
 * finally only when acquireFence returned non-null, and only the long variant of the apply family
 * is supported.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.internal.vectors.buffer.impl.BufferLongVectorBlock;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayLongVector;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Vector binding between a {@link BufferLongVectorBlock} and an {@link ArrayLongVector}.
 */
public class BufferLongToArrayBlockLongVectorBinding extends AVectorBinding {
	/**
	 * Adds each right element to the left element at the same index through addLong. For example,
	 * left [1, 2, 3] plus right [10, 20, 30] becomes [11, 22, 33]. Left elements at or beyond
	 * right.size() are not touched.
	 */
	@Override
	public void plus(IVector left, IVector right) {
		// The fence is held across resolving the blocks and the whole loop, and the finally block
		// releases it even when a cast or the index check throws.
		Object fence = acquireFence();
		try {

			var rght = (IBlockVector<BufferLongVectorBlock>) right;
			var lft = (IBlockVector<ArrayLongVector>) left;
			int rghtLen = rght.size();
			// The loop runs right.size() times against the left block, so the left range from 0 to
			// that length is checked before any read or write.
			lft.checkIndex(0, rghtLen);

			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// The plain getters are tried first, and the volatile loop runs only if that block and
			// position pair is rejected. The loop has no retry limit and spins until validateBlock
			// accepts a pair read together.
			if (!ABlockVector.<BufferLongVectorBlock>validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.<BufferLongVectorBlock>validateBlock(rghtBlock, rghtPosition));
			}
			ArrayLongVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.<ArrayLongVector>validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.<ArrayLongVector>validateBlock(lftBlock, lftPosition));
			}
			// getBlockPosition turns each long position into the int base index within its block.
			// Element i is then read at rghtBlockAddr + i and written at lftBlockAddr + i.
			int rghtBlockAddr = ABlockVector.<BufferLongVectorBlock>getBlockPosition(rghtPosition);
			int lftBlockAddr = ABlockVector.<ArrayLongVector>getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; i++) {
				lftBlock.addLong(lftBlockAddr + i, rghtBlock.readLong(rghtBlockAddr + i));
			}

		} finally {
			// A null fence means acquireFence handed out nothing, so there is nothing to release.
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the non-negative part of each right value, because Math.max(0L, v) turns negatives
	 * into 0. For example, right [5, -3] adds 5 to the first left element and 0 to the second.
	 */
	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		Object fence = acquireFence();
		try {

			var rght = (IBlockVector<BufferLongVectorBlock>) right;
			var lft = (IBlockVector<ArrayLongVector>) left;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.<BufferLongVectorBlock>validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.<BufferLongVectorBlock>validateBlock(rghtBlock, rghtPosition));
			}
			ArrayLongVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.<ArrayLongVector>validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.<ArrayLongVector>validateBlock(lftBlock, lftPosition));
			}
			int rghtBlockAddr = ABlockVector.<BufferLongVectorBlock>getBlockPosition(rghtPosition);
			int lftBlockAddr = ABlockVector.<ArrayLongVector>getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; i++) {
				lftBlock.addLong(lftBlockAddr + i, Math.max(0L, rghtBlock.readLong(rghtBlockAddr + i)));
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the negative part of each right value, because Math.min(0L, v) turns positives
	 * into 0. For example, right [5, -3] adds 0 to the first left element and -3 to the second.
	 */
	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		Object fence = acquireFence();
		try {

			var rght = (IBlockVector<BufferLongVectorBlock>) right;
			var lft = (IBlockVector<ArrayLongVector>) left;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.<BufferLongVectorBlock>validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.<BufferLongVectorBlock>validateBlock(rghtBlock, rghtPosition));
			}
			ArrayLongVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.<ArrayLongVector>validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.<ArrayLongVector>validateBlock(lftBlock, lftPosition));
			}
			int rghtBlockAddr = ABlockVector.<BufferLongVectorBlock>getBlockPosition(rghtPosition);
			int lftBlockAddr = ABlockVector.<ArrayLongVector>getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; i++) {
				lftBlock.addLong(lftBlockAddr + i, Math.min(0L, rghtBlock.readLong(rghtBlockAddr + i)));
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts by adding the negated right value. In Java, negating Long.MIN_VALUE yields
	 * Long.MIN_VALUE, so that single input is added rather than subtracted.
	 */
	@Override
	public void minus(IVector left, IVector right) {
		Object fence = acquireFence();
		try {

			var rght = (IBlockVector<BufferLongVectorBlock>) right;
			var lft = (IBlockVector<ArrayLongVector>) left;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.<BufferLongVectorBlock>validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.<BufferLongVectorBlock>validateBlock(rghtBlock, rghtPosition));
			}
			ArrayLongVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.<ArrayLongVector>validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.<ArrayLongVector>validateBlock(lftBlock, lftPosition));
			}
			int rghtBlockAddr = ABlockVector.<BufferLongVectorBlock>getBlockPosition(rghtPosition);
			int lftBlockAddr = ABlockVector.<ArrayLongVector>getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; i++) {
				lftBlock.addLong(lftBlockAddr + i, -rghtBlock.readLong(rghtBlockAddr + i));
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only positive right values by adding -max(0, v). For example, right [5, -3]
	 * changes left by -5 and 0.
	 */
	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		Object fence = acquireFence();
		try {

			var rght = (IBlockVector<BufferLongVectorBlock>) right;
			var lft = (IBlockVector<ArrayLongVector>) left;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.<BufferLongVectorBlock>validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.<BufferLongVectorBlock>validateBlock(rghtBlock, rghtPosition));
			}
			ArrayLongVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.<ArrayLongVector>validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.<ArrayLongVector>validateBlock(lftBlock, lftPosition));
			}
			int rghtBlockAddr = ABlockVector.<BufferLongVectorBlock>getBlockPosition(rghtPosition);
			int lftBlockAddr = ABlockVector.<ArrayLongVector>getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; i++) {
				lftBlock.addLong(lftBlockAddr + i, -Math.max(0L, rghtBlock.readLong(rghtBlockAddr + i)));
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds -min(0, v), so only negative right values take effect. For example, right [5, -3]
	 * changes left by 0 and +3, which removes the negative amount.
	 */
	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		Object fence = acquireFence();
		try {

			var rght = (IBlockVector<BufferLongVectorBlock>) right;
			var lft = (IBlockVector<ArrayLongVector>) left;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.<BufferLongVectorBlock>validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.<BufferLongVectorBlock>validateBlock(rghtBlock, rghtPosition));
			}
			ArrayLongVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.<ArrayLongVector>validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.<ArrayLongVector>validateBlock(lftBlock, lftPosition));
			}
			int rghtBlockAddr = ABlockVector.<BufferLongVectorBlock>getBlockPosition(rghtPosition);
			int lftBlockAddr = ABlockVector.<ArrayLongVector>getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; i++) {
				lftBlock.addLong(lftBlockAddr + i, -Math.min(0L, rghtBlock.readLong(rghtBlockAddr + i)));
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Overwrites left elements 0 to right.size() - 1 with the right values through writeLong. Any
	 * left elements past that range keep their old values.
	 */
	@Override
	public void copyFrom(IVector left, IVector right) {
		Object fence = acquireFence();
		try {

			var rght = (IBlockVector<BufferLongVectorBlock>) right;
			var lft = (IBlockVector<ArrayLongVector>) left;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.<BufferLongVectorBlock>validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.<BufferLongVectorBlock>validateBlock(rghtBlock, rghtPosition));
			}
			ArrayLongVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.<ArrayLongVector>validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.<ArrayLongVector>validateBlock(lftBlock, lftPosition));
			}
			int rghtBlockAddr = ABlockVector.<BufferLongVectorBlock>getBlockPosition(rghtPosition);
			int lftBlockAddr = ABlockVector.<ArrayLongVector>getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; i++) {
				lftBlock.writeLong(lftBlockAddr + i, rghtBlock.readLong(rghtBlockAddr + i));
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Returns false at once on a size mismatch, before casting or resolving any block. Otherwise
	 * it compares element by element and stops at the first difference. The return inside try
	 * still passes through the finally that releases the fence.
	 */
	@Override
	public boolean equals(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			if (right.size() != left.size()) {
				return false;
			}
			var rght = (IBlockVector<BufferLongVectorBlock>) right;
			var lft = (IBlockVector<ArrayLongVector>) left;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.<BufferLongVectorBlock>validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.<BufferLongVectorBlock>validateBlock(rghtBlock, rghtPosition));
			}
			ArrayLongVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.<ArrayLongVector>validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.<ArrayLongVector>validateBlock(lftBlock, lftPosition));
			}
			int rghtBlockAddr = ABlockVector.<BufferLongVectorBlock>getBlockPosition(rghtPosition);
			int lftBlockAddr = ABlockVector.<ArrayLongVector>getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; i++) {
				if (rghtBlock.readLong(rghtBlockAddr + i) != (lftBlock.readLong(lftBlockAddr + i))) {
					return false;
				}
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
		// Reached only when every index matched. Two empty vectors therefore compare equal, since
		// the loop never runs.
		return true;
	}

	/**
	 * Int, double and float operators are rejected with UnsupportedOperationException, so callers
	 * of this binding can use only applyAsLong.
	 */
	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Fast path: it makes one plain read per side and hands off to slowApplyAsLong if either pair
	 * is rejected, instead of spinning here. On that path slowApplyAsLong takes its own fence
	 * while this method's fence is still held, and this finally releases the outer one after the
	 * return.
	 */
	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		Object fence = acquireFence();
		try {

			var rght = (IBlockVector<BufferLongVectorBlock>) right;
			var lft = (IBlockVector<ArrayLongVector>) left;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.<BufferLongVectorBlock>validateBlock(rghtBlock, rghtPosition)) {
				// Hands off the whole operation from index 0. No element has been written yet, so
				// nothing is applied twice.
				slowApplyAsLong(left, right, operator);
				return;
			}
			ArrayLongVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.<ArrayLongVector>validateBlock(lftBlock, lftPosition)) {
				slowApplyAsLong(left, right, operator);
				return;
			}
			int rghtBlockAddr = ABlockVector.<BufferLongVectorBlock>getBlockPosition(rghtPosition);
			int lftBlockAddr = ABlockVector.<ArrayLongVector>getBlockPosition(lftPosition);
			// Each element goes through applyOperation, which is shared with the slow path so both
			// paths compute the same results.
			for (int i = 0; i < rghtLen; i++) {
				applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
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
	 * Fallback for applyAsLong that retries each side with volatile reads until the block and
	 * position are accepted, then runs the same per-element loop.
	 */
	protected void slowApplyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		Object fence = acquireFence();
		try {

			var rght = (IBlockVector<BufferLongVectorBlock>) right;
			var lft = (IBlockVector<ArrayLongVector>) left;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.<BufferLongVectorBlock>validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.<BufferLongVectorBlock>validateBlock(rghtBlock, rghtPosition));
			}
			ArrayLongVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.<ArrayLongVector>validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.<ArrayLongVector>validateBlock(lftBlock, lftPosition));
			}
			int rghtBlockAddr = ABlockVector.<BufferLongVectorBlock>getBlockPosition(rghtPosition);
			int lftBlockAddr = ABlockVector.<ArrayLongVector>getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; i++) {
				applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Reads the left value first and the right value second, passes them to the operator in that
	 * order, and writes the result back to the left element. For example, with (a, b) -> a - b,
	 * left 7 and right 2, the left element becomes 5. The method is static and relies only on its
	 * arguments.
	 */
	public static void applyOperation(int i, LongBinaryOperator operator, BufferLongVectorBlock rghtBlock,
			int rghtBlockAddr, ArrayLongVector lftBlock, int lftBlockAddr) {
		lftBlock.writeLong(lftBlockAddr + i,
				operator.applyAsLong(lftBlock.readLong(lftBlockAddr + i), rghtBlock.readLong(rghtBlockAddr + i)));
	}
}
