/*
 * Applies element-wise float operations between two vectors that are backed by direct float
 * blocks, writing each result in place into the left vector as left = left op right, or testing
 * the two for equality. Every operation takes a stamp from acquireFence and casts both arguments
 * to IBlockVector<DirectFloatVectorBlock>. It then resolves each vector's block and position into
 * a pair that passes ABlockVector.validateBlock, turns that pair into a raw address with getPos,
 * and walks both arrays through UNSAFE four bytes per element. The stamp is released in a finally
 * block. Only the float operator variant is supported; the int, long and double variants throw.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.internal.vectors.direct.impl.DirectFloatVectorBlock;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Declares no fields of its own, so any state it relies on, such as UNSAFE and the fence, comes
 * from AVectorBinding.
 */
public class DirectFloatToDirectFloatVectorBinding extends AVectorBinding{

	@Override
	public void plus(IVector left, IVector right) {
		// A null stamp is allowed; the finally block releases only a non-null stamp, so the
		// release runs even when checkIndex or the loop throws.
		final Object stamp = acquireFence();
		try {
			IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
			IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;
			// The loop count comes from right alone. If left is longer, its elements past rghtLen
			// are left unchanged, and the checkIndex call guards the writes of rghtLen floats into
			// left before any memory is touched.
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// The cheap plain reads are tried first. Only if that block/position pair fails
			// validation does the code busy-wait on the volatile getters, so that each try sees
			// fresh values. The assignment inside the condition keeps the exact pair that passed
			// for the address computation, and the loop has no limit.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
					// spin loop
				}
			}
			// Left is resolved after right in the same way, so the addresses used below come from
			// validated pairs for both vectors.
			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
					// spin loop
				}
			}
			// Both positions are converted with the same third argument, 2, and the loop then
			// steps both addresses by Float.BYTES, so element i of right pairs with element i of
			// left.
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 2);
			for (int i = 0; i < rghtLen; i++) {
				// Reads and writes the same left address, so left is updated in place; for
				// example, left 1.5 and right 2.0 store 3.5.
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + UNSAFE.getFloat(rghtPos));
				lftPos+=Float.BYTES;
				rghtPos+=Float.BYTES;
			}

		} finally {
			// Skipping release for a null stamp mirrors the stamp being optional.
			if (stamp != null) {
				releaseFence(stamp);
			}
		}
	}

	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		final Object stamp = acquireFence();
		try {
			IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
			IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
					// spin loop
				}
			}
			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
					// spin loop
				}
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 2);
			for (int i = 0; i < rghtLen; i++) {
				// The float argument promotes the 0 to 0.0f, so only positive right values are
				// added; for example, left 1.5 with right -2.0 stays 1.5, and with right 3.0 it
				// becomes 4.5. A NaN in right passes through Math.max and makes the result NaN.
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + Math.max(0, UNSAFE.getFloat(rghtPos)));
				lftPos+=Float.BYTES;
				rghtPos+=Float.BYTES;
			}

		} finally {
			if (stamp != null) {
				releaseFence(stamp);
			}
		}
	}

	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		final Object stamp = acquireFence();
		try {
			IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
			IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
					// spin loop
				}
			}
			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
					// spin loop
				}
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 2);
			for (int i = 0; i < rghtLen; i++) {
				// Only negative right values are added; for example, left 1.0 with right -2.0
				// becomes -1.0, and with right 3.0 it stays 1.0.
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + Math.min(0, UNSAFE.getFloat(rghtPos)));
				lftPos+=Float.BYTES;
				rghtPos+=Float.BYTES;
			}

		} finally {
			if (stamp != null) {
				releaseFence(stamp);
			}
		}
	}

	@Override
	public void minus(IVector left, IVector right) {
		final Object stamp = acquireFence();
		try {
			IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
			IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
					// spin loop
				}
			}
			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
					// spin loop
				}
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 2);
			for (int i = 0; i < rghtLen; i++) {
				// Right is subtracted element by element; for example, left 5.0 and right 2.0
				// store 3.0.
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - UNSAFE.getFloat(rghtPos));
				lftPos+=Float.BYTES;
				rghtPos+=Float.BYTES;
			}

		} finally {
			if (stamp != null) {
				releaseFence(stamp);
			}
		}
	}

	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		final Object stamp = acquireFence();
		try {
			IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
			IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
					// spin loop
				}
			}
			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
					// spin loop
				}
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 2);
			for (int i = 0; i < rghtLen; i++) {
				// Only positive right values are subtracted; for example, left 5.0 with right 2.0
				// becomes 3.0, and with right -2.0 it stays 5.0.
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - Math.max(0, UNSAFE.getFloat(rghtPos)));
				lftPos+=Float.BYTES;
				rghtPos+=Float.BYTES;
			}

		} finally {
			if (stamp != null) {
				releaseFence(stamp);
			}
		}
	}

	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		final Object stamp = acquireFence();
		try {
			IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
			IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
					// spin loop
				}
			}
			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
					// spin loop
				}
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 2);
			for (int i = 0; i < rghtLen; i++) {
				// Subtracting the clamped negative value raises left; for example, left 5.0 with
				// right -2.0 becomes 7.0, and with right 3.0 it stays 5.0.
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - Math.min(0, UNSAFE.getFloat(rghtPos)));
				lftPos+=Float.BYTES;
				rghtPos+=Float.BYTES;
			}

		} finally {
			if (stamp != null) {
				releaseFence(stamp);
			}
		}
	}

	@Override
	public void copyFrom(IVector left, IVector right) {
		final Object stamp = acquireFence();
		try {
			IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
			IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
					// spin loop
				}
			}
			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
					// spin loop
				}
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 2);
			for (int i = 0; i < rghtLen; i++) {
				// Overwrites left's first rghtLen elements with right's values and does not read
				// right afterwards; right itself is not written.
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(rghtPos));
				lftPos+=Float.BYTES;
				rghtPos+=Float.BYTES;
			}

		} finally {
			if (stamp != null) {
				releaseFence(stamp);
			}
		}

	}

	@Override
	public boolean equals(IVector left, IVector right) {
		final Object stamp = acquireFence();
		try {
			// Sizes are compared before the casts and before checkIndex, so vectors of different
			// lengths return false without resolving any block. The finally block still releases
			// the stamp.
			if (right.size() != left.size()) {
				return false;
			}
			IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
			IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
					// spin loop
				}
			}
			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
					// spin loop
				}
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 2);
			for (int i = 0; i < rghtLen; i++) {
				// Comparing bit patterns rather than using == makes NaN equal to NaN, because
				// floatToIntBits collapses every NaN to one pattern, and makes 0.0f differ from
				// -0.0f. The first mismatch returns false at once.
				if (Float.floatToIntBits(UNSAFE.getFloat(rghtPos)) != Float.floatToIntBits(UNSAFE.getFloat(lftPos))) {
					return false;
				}
				rghtPos+=Float.BYTES;
				lftPos+=Float.BYTES;
			}

		} finally {
			if (stamp != null) {
				releaseFence(stamp);
			}
		}
		// Reached only when every element matched, including the case of two empty vectors, where
		// the loop does not run.
		return true;
	}

	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		// Only float operators are supported for this pair of vector kinds; each of the three
		// non-float variants throws UnsupportedOperationException.
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		final Object stamp = acquireFence();
		try {
			IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
			IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			final DirectFloatVectorBlock rghtBlock = rght.getBlock();
			final long rghtPosition = rght.getPosition();
			// The fast path reads each block and position once, without spinning, and runs the
			// loop only if both pairs validate at once. Otherwise the work is handed to
			// slowApplyAsFloat, which resolves both vectors again from scratch.
			if (ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				final DirectFloatVectorBlock lftBlock = lft.getBlock();
				final long lftPosition = lft.getPosition();
				if (ABlockVector.validateBlock(lftBlock, lftPosition)) {
					long rghtPos = getPos(rghtBlock, rghtPosition, 2);
					long lftPos = getPos(lftBlock, lftPosition, 2);
					for (int i = 0; i < rghtLen; i++) {
						applyOperation(operator, rghtPos, lftPos);
						rghtPos+=Float.BYTES;
						lftPos+=Float.BYTES;
					}
				} else {
					// Right had already validated here, but the slow path re-reads it too, so both
					// addresses come from the same retry pass.
					slowApplyAsFloat(left, right, operator);
				}
			} else {
				slowApplyAsFloat(left, right, operator);
			}

		} finally {
			if (stamp != null) {
				releaseFence(stamp);
			}
		}
	}

	/**
	 * Runs the same loop as the fast path but waits on the volatile getters until both vectors
	 * validate. It acquires its own stamp, even when called from applyAsFloat while the outer
	 * stamp is still held, and releases it in its own finally block.
	 */
	protected void slowApplyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		final Object stamp = acquireFence();
		try {
			IBlockVector<DirectFloatVectorBlock> rght = (IBlockVector<DirectFloatVectorBlock>) right;
			IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;
			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectFloatVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
					// spin loop
				}
			}
			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
					// spin loop
				}
			}
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 2);
			for (int i = 0; i < rghtLen; i++) {
				// The operator is applied left first, then right, with the result stored at left's
				// address, so a subtraction operator computes left - right.
				applyOperation(operator, rghtPos, lftPos);
				rghtPos+=Float.BYTES;
				lftPos+=Float.BYTES;
			}

		} finally {
			if (stamp != null) {
				releaseFence(stamp);
			}
		}
	}

	/**
	 * The parameters take the right address before the left one, the reverse of the operator's
	 * argument order. Callers must keep this order, or the operands and the destination would be
	 * swapped.
	 */
	public static void applyOperation(FloatBinaryOperator operator, long rghtPos, long lftPos) {
		UNSAFE.putFloat(lftPos, operator.applyAsFloat(UNSAFE.getFloat(lftPos), UNSAFE.getFloat(rghtPos)));
	}
}
