/*
 * Combines a vector of ints (right) into a vector of floats (left) element by element, writing
 * each result back into left's memory in place. The add, subtract and copy methods share one path.
 * They cast both arguments to block vectors and take a fence. They then resolve each side's
 * current block and position, turn them into addresses with getPos, and walk both in 4-byte steps
 * for as many elements as right holds. Each int is widened to float before use, so ints beyond
 * 2^24 in magnitude may round. applyAsFloat tries a single non-retrying read of the blocks and
 * hands off to slowApplyAsFloat when either read fails validation.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.internal.vectors.direct.impl.DirectFloatVectorBlock;
import com.ixdaro.tech.chunks.internal.vectors.direct.impl.DirectIntegerVectorBlock;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Left is always the float destination and right the int source; the casts throw
 * ClassCastException if either argument is not an IBlockVector.
 */
public class DirectIntegerToDirectFloatVectorBinding extends AVectorBinding {

	@Override
	public void plus(IVector left, IVector right) {
		// The fence is taken before any block is read and released in finally, even when a cast or
		// checkIndex throws; a null fence is simply not released.
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;
			// to check indexes
			final int rghtLen = rght.size();
			// Right's size sets the element count, and the check on left runs before any memory is
			// touched, so if checkIndex throws nothing is written; a zero-size right leaves left
			// unchanged.
			lft.checkIndex(0, rghtLen);
			// to get right values
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// A first plain read is tried, and only when validateBlock rejects the block and
			// position pair does the code re-read both with volatile reads, together on each pass,
			// so the accepted pair comes from one pass; the retry has no limit.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			// to get left values
			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			// Left is resolved after right, so both addresses are fixed before the first write.
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			// Addresses are computed only after both sides validate, so neither comes from a
			// rejected pair.
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 2);

			for (int i = 0; i < rghtLen; ++i) {
				// The int is converted to float before the addition: left 1.5 and right 2 store
				// 3.5, while right 16777217 is added as 16777216.0f.
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + UNSAFE.getInt(rghtPos));
				// Both addresses advance 4 bytes per element, the size of a Java int and float.
				lftPos += 4;
				rghtPos += 4;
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
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;
			// to check indexes
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			// to get right values
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			// to get left values
			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 2);

			for (int i = 0; i < rghtLen; ++i) {
				// Negative ints contribute 0: left 1.5 with right -3 stays 1.5, with right 4
				// becomes 5.5.
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + Math.max(0, UNSAFE.getInt(rghtPos)));
				lftPos += 4;
				rghtPos += 4;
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
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;
			// to check indexes
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			// to get right values
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			// to get left values
			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 2);

			for (int i = 0; i < rghtLen; ++i) {
				// Only negative ints are added: right -3 turns left 1.5 into -1.5, right 4 leaves
				// it at 1.5.
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + Math.min(0, UNSAFE.getInt(rghtPos)));
				lftPos += 4;
				rghtPos += 4;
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
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;
			// to check indexes
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			// to get right values
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			// to get left values
			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 2);

			for (int i = 0; i < rghtLen; ++i) {
				// Subtracts after widening the int: left 5.0 minus right 2 stores 3.0.
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - UNSAFE.getInt(rghtPos));
				lftPos += 4;
				rghtPos += 4;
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
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;
			// to check indexes
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			// to get right values
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			// to get left values
			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 2);

			for (int i = 0; i < rghtLen; ++i) {
				// Positive ints are subtracted and negatives count as 0: left 5.0 with right 2
				// gives 3.0, with right -2 stays 5.0.
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - Math.max(0, UNSAFE.getInt(rghtPos)));
				lftPos += 4;
				rghtPos += 4;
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
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;
			// to check indexes
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			// to get right values
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			// to get left values
			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 2);

			for (int i = 0; i < rghtLen; ++i) {
				// Subtracting min(0, x) raises left by the size of a negative int: left 5.0 with
				// right -2 becomes 7.0, with right 2 stays 5.0.
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - Math.min(0, UNSAFE.getInt(rghtPos)));
				lftPos += 4;
				rghtPos += 4;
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
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;
			// to check indexes
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			// to get right values
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			// to get left values
			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 2);

			for (int i = 0; i < rghtLen; ++i) {
				// Overwrites left without reading it; the int is widened to float as the putFloat
				// argument, so 7 is stored as 7.0f.
				UNSAFE.putFloat(lftPos, UNSAFE.getInt(rghtPos));
				lftPos += 4;
				rghtPos += 4;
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
	 * Of the four apply variants only applyAsFloat does work; this one and the long and double
	 * variants always throw.
	 */
	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		// Fast path: each block is read once with plain reads and never retried here.
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;
			// to check indexes
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			// to get right values
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// The early return still runs the finally block, so this call's fence is released only
			// after slowApplyAsFloat returns, and that method takes a second fence of its own
			// while the first is held.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// fall back to the slow path, which waits for a valid block
				slowApplyAsFloat(left, right, operator);
				return;
			}
			// to get left values
			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			// A left failure after right passed also starts over, because the slow path re-reads
			// right's size and block instead of reusing the values already read here.
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				// fall back to the slow path, which waits for a valid block
				slowApplyAsFloat(left, right, operator);
				return;
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 2);
			// Each element goes through applyOperation, which passes left as the first operator
			// argument and right as the second.
			for (int i = 0; i < rghtLen; ++i) {
				applyOperation(operator, rghtPos, lftPos);
				rghtPos += 4;
				lftPos += 4;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Does the same work as applyAsFloat but re-reads everything and spins with volatile reads
	 * until both blocks validate; being protected, a subclass may override it, and applyAsFloat's
	 * fallback calls go through it.
	 */
	protected void slowApplyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
			final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;
			// to check indexes
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			// to get right values
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}
			// to get left values
			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 2);
			for (int i = 0; i < rghtLen; ++i) {
				applyOperation(operator, rghtPos, lftPos);
				rghtPos += 4;
				lftPos += 4;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Public static helper working on raw addresses, so it makes no bounds or validity check of
	 * its own; callers here pass addresses from getPos after checkIndex. The operator receives
	 * left's float and right's int widened to float, and its result replaces left: with (a, b) ->
	 * a * b, left 2.0 and right 3 store 6.0.
	 */
	public static void applyOperation(FloatBinaryOperator operator, long rghtPos, long lftPos) {
		UNSAFE.putFloat(
				lftPos,
				operator.applyAsFloat(UNSAFE.getFloat(lftPos), UNSAFE.getInt(rghtPos)));
	}
}
