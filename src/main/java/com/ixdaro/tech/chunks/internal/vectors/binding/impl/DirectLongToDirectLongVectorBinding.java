/*
 * Performs element-wise arithmetic, copying, comparison and long-operator application between two
 * vectors whose longs sit in raw memory reached through UNSAFE, with every result written in place
 * into the left vector. Each operation takes a fence from the parent binding, casts both arguments
 * to block vectors of DirectLongVectorBlock and checks left against right's length. It then
 * obtains a block/position pair per side that validateBlock accepts, turns each pair into a start
 * address with getPos, and walks both addresses in 8-byte steps for right's size. Of the
 * operator-taking methods, only applyAsLong is implemented.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.internal.vectors.direct.impl.DirectLongVectorBlock;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Binding between 2 long direct vectors.
 *
 */
public class DirectLongToDirectLongVectorBinding extends AVectorBinding {

	/**
	 * Adds each right element to the matching left element, so left[i] becomes left[i] + right[i]
	 * for i below right's size; left elements past that count are left untouched.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void plus(IVector left, IVector right) {
		// The fence is held across the whole read-modify-write loop, and the finally block
		// releases it even when a cast, the index check or the loop throws.
		final Object fence = acquireFence();
		try {
			// A vector not backed by block vectors of this element type fails here with
			// ClassCastException, before any memory is read or written.
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
			final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;
			// Right's size alone drives the loop count, so the element count comes from the source
			// side and left is only required to be large enough.
			final int rghtLen = rght.size();
			// Passes index 0 and right's length to left's checkIndex before any raw memory access,
			// so left is checked against the number of elements the loop will write.
			lft.checkIndex(0, rghtLen);
			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// The plain reads are tried first; only when validateBlock rejects that block/position
			// pair does the code fall back to volatile reads. It retries them until a pair passes,
			// so the addresses below always come from a validated pair.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			// The same validate-then-retry step for the destination, done after the source so each
			// side's block and position come from one consistent read.
			DirectLongVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			// The 3 used with getPos pairs with the 8-byte stride in the loop below; each address
			// is derived from a validated block and its position.
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			long lftPos = getPos(lftBlock, lftPosition, 3);
			// The loop advances both raw addresses together, one long per step; with right's size
			// 0 nothing is read or written.
			for (int i = 0; i < rghtLen; i += 1) {
				// Plain long addition, so overflow wraps: left Long.MAX_VALUE plus right 1 stores
				// Long.MIN_VALUE.
				UNSAFE.putLong(lftPos, UNSAFE.getLong(lftPos) + UNSAFE.getLong(rghtPos));
				lftPos += 8;
				rghtPos += 8;
			}
		} finally {
			// acquireFence may return null, and release is skipped in that case.
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Same flow as plus, but each right element is clamped to at least 0 before it is added.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
			final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;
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
			DirectLongVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			long lftPos = getPos(lftBlock, lftPosition, 3);
			for (int i = 0; i < rghtLen; i += 1) {
				// Math.max(0, r) drops negatives: left 10 with right -5 stays 10, with right 7
				// becomes 17.
				UNSAFE.putLong(lftPos, UNSAFE.getLong(lftPos) + Math.max(0, UNSAFE.getLong(rghtPos)));
				lftPos += 8;
				rghtPos += 8;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Same flow as plus, but only the negative part of each right element is added.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
			final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;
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
			DirectLongVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			long lftPos = getPos(lftBlock, lftPosition, 3);
			for (int i = 0; i < rghtLen; i += 1) {
				// Math.min(0, r) drops positives: left 10 with right 7 stays 10, with right -4
				// becomes 6.
				UNSAFE.putLong(lftPos, UNSAFE.getLong(lftPos) + Math.min(0, UNSAFE.getLong(rghtPos)));
				lftPos += 8;
				rghtPos += 8;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts each right element from the matching left element in place, for right's size
	 * elements.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void minus(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
			final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;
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
			DirectLongVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			long lftPos = getPos(lftBlock, lftPosition, 3);
			for (int i = 0; i < rghtLen; i += 1) {
				// Subtraction also wraps: left Long.MIN_VALUE minus right 1 stores Long.MAX_VALUE.
				UNSAFE.putLong(lftPos, UNSAFE.getLong(lftPos) - UNSAFE.getLong(rghtPos));
				lftPos += 8;
				rghtPos += 8;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Same flow as minus, but only the positive part of each right element is subtracted.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
			final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;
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
			DirectLongVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			long lftPos = getPos(lftBlock, lftPosition, 3);
			for (int i = 0; i < rghtLen; i += 1) {
				// Left 10 with right 4 becomes 6; with right -4 it stays 10 because the clamped
				// value is 0.
				UNSAFE.putLong(lftPos, UNSAFE.getLong(lftPos) - Math.max(0, UNSAFE.getLong(rghtPos)));
				lftPos += 8;
				rghtPos += 8;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Same flow as minus, but only the negative part of each right element is subtracted, which
	 * raises left.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
			final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;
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
			DirectLongVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			long lftPos = getPos(lftBlock, lftPosition, 3);
			for (int i = 0; i < rghtLen; i += 1) {
				// Subtracting Math.min(0, r): left 10 with right -4 becomes 14, with right 4 stays
				// 10.
				UNSAFE.putLong(lftPos, UNSAFE.getLong(lftPos) - Math.min(0, UNSAFE.getLong(rghtPos)));
				lftPos += 8;
				rghtPos += 8;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Overwrites the first right-size elements of left with right's values; any further left
	 * elements keep their old values.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void copyFrom(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
			final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;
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
			DirectLongVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			long lftPos = getPos(lftBlock, lftPosition, 3);
			for (int i = 0; i < rghtLen; i += 1) {
				// Each long is copied as one 8-byte read and one 8-byte write, in ascending
				// address order.
				UNSAFE.putLong(lftPos, UNSAFE.getLong(rghtPos));
				lftPos += 8;
				rghtPos += 8;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Returns true only when both sizes match and every pair of longs is equal; two empty vectors
	 * compare equal.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean equals(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			// The size check runs under the fence, and the early false still passes through the
			// finally block that releases it.
			if (right.size() != left.size()) {
				return false;
			}
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
			final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;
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
			DirectLongVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			long lftPos = getPos(lftBlock, lftPosition, 3);
			for (int i = 0; i < rghtLen; i += 1) {
				// Stops at the first differing element, so the remaining elements are never read.
				if (UNSAFE.getLong(rghtPos) != UNSAFE.getLong(lftPos)) {
					return false;
				}
				rghtPos += 8;
				lftPos += 8;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
		// Reached only when the loop finished without a mismatch.
		return true;
	}

	/**
	 * Int operators are rejected for this binding; the message carries the runtime class name.
	 */
	@Override
	public void applyAsInt(IVector left,
                           IVector right,
                           IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Applies the {@code LongBinaryOperator} operator on the elements of {@code right} and {@code left}. The
	 * result of the operation is put in-place in {@code left}.
	 *
	 * @param left the left operand of the operator
	 * @param right the right operand of the operator
	 * @param operator the operator
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void applyAsLong(IVector left,
                            IVector right,
                            LongBinaryOperator operator) {
		// Unlike the other methods, this one does not retry on a rejected pair; it hands the whole
		// job to slowApplyAsLong. That call takes its own fence while this one is still held, and
		// this fence is released only after it returns.
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
			final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// Returning right after the slow path matters: the fast loop must not also run, or
			// each element would get the operator applied twice.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				slowApplyAsLong(left, right, operator);
				return;
			}
			DirectLongVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			// The source pair has already passed at this point, but the slow path rereads both
			// sides from scratch.
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				slowApplyAsLong(left, right, operator);
				return;
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			long lftPos = getPos(lftBlock, lftPosition, 3);
			// Each step hands the current right and left addresses to applyOperation, which stores
			// the result at the left address.
			for (int i = 0; i < rghtLen; i += 1) {
				applyOperation(operator, rghtPos, lftPos);
				rghtPos += 8;
				lftPos += 8;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Double operators are rejected for this binding.
	 */
	@Override
	public void applyAsDouble(IVector left,
                              IVector right,
                              DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsFloat(IVector left,
                             IVector right,
                             FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Slow version of the {@code applyAsLong} method. Used when the position of one of the 2 vectors is not stable.
	 * @param left the left operand of the operator
	 * @param right the right operand of the operator
	 * @param operator the operator
	 */
	@SuppressWarnings("unchecked")
	protected void slowApplyAsLong(IVector left,
                                   IVector right,
                                   LongBinaryOperator operator) {
		// Repeats the shared retry pattern and loop, and is also callable directly by subclasses
		// since it is protected.
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
			final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// Here a rejected pair is retried with volatile reads instead of delegating again, so
			// this path never recurses.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			DirectLongVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			long lftPos = getPos(lftBlock, lftPosition, 3);
			for (int i = 0; i < rghtLen; i += 1) {
				applyOperation(operator, rghtPos, lftPos);
				rghtPos += 8;
				lftPos += 8;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Applies the operator to the longs at the two addresses and writes the result at the left address
	 *
	 * @param left address of the left operand, also receives the result
	 * @param right address of the right operand
	 * @param applier binary operator
	 */
	public static void applyOperation(final LongBinaryOperator applier,
                                      final long right,
                                      final long left) {
		// The operator receives the left value first: with (a, b) -> a - b, left 10 and right 3
		// stores 7 at the left address. The parameter order is right then left, the reverse of the
		// operator's arguments.
		UNSAFE.putLong(left, applier.applyAsLong(UNSAFE.getLong(left), UNSAFE.getLong(right)));
	}

}
