/*
 * Element-wise operations that take int elements from a right-hand block vector backed by a
 * BufferIntegerVectorBlock and fold them, in place, into a left-hand block vector backed by an
 * ArrayFloatVector. Every operation follows the same sequence: acquire a fence, cast both
 * operands, call checkIndex on the left over the right's length, resolve each side's block and
 * position, turn positions into in-block addresses, then walk the right's elements in order. The
 * fence is released in a finally block, but only when acquireFence returned a non-null object.
 * applyAsFloat first tries one plain snapshot and hands off to slowApplyAsFloat when that snapshot
 * does not validate.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.internal.vectors.buffer.impl.BufferIntegerVectorBlock;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayFloatVector;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

public class BufferIntegerToArrayBlockFloatVectorBinding extends AVectorBinding {
	@Override
	public void plus(IVector left, IVector right) {
		// A null fence is allowed; the finally block skips the release in that case, so every exit
		// path stays balanced.
		Object fence = acquireFence();
		try {
			// These generic casts are unchecked. A right operand that is not an IBlockVector fails
			// here, but a wrong block type only surfaces as a ClassCastException once getBlock's
			// result is assigned.
			IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;
			final int rghtLen = rght.size();
			// The right's size sets the element count, and the left is checked against the range
			// 0..rghtLen before either block is read. Whatever checkIndex rejects is therefore
			// rejected before any write.
			lft.checkIndex(0, rghtLen);
			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// The cheap getBlock/getPosition pair is tried first. If validateBlock rejects it, the
			// empty-bodied loop keeps re-reading both values through the volatile getters until a
			// matching pair passes, so block and position always come from one consistent read.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				}
			}
			ArrayFloatVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				}
			}
			// Positions are long, but only the in-block int address from getBlockPosition is used
			// for indexing. For example, right address 5, left address 10 and length 3 map right
			// elements 5, 6, 7 onto left slots 10, 11, 12.
			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			// The right address advances together with i while the left base stays fixed, so both
			// sides move one element per step.
			for (int i = 0; i < rghtLen; rghtBlockAddr++, i++) {
				// The int is widened to float before it is added, which can round large
				// magnitudes. For example, 16777217 becomes 16777216.0f.
				lftBlock.addFloat(lftBlockAddr + i, rghtBlock.readInt(rghtBlockAddr));
			}
		} finally {
			// Runs even when the cast or checkIndex throws, so a fence taken at the start is
			// released on exceptional exits too.
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				}
			}
			ArrayFloatVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				}
			}
			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; rghtBlockAddr++, i++) {
				// Negative right values are clamped to zero and add nothing. A right value of -3
				// adds 0, and 7 adds 7.
				lftBlock.addFloat(lftBlockAddr + i, Math.max(0, rghtBlock.readInt(rghtBlockAddr)));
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
			IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				}
			}
			ArrayFloatVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				}
			}
			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; rghtBlockAddr++, i++) {
				// The mirror of plusPositiveValues: only negative values take effect. A right
				// value of -3 adds -3, and 7 adds 0.
				lftBlock.addFloat(lftBlockAddr + i, Math.min(0, rghtBlock.readInt(rghtBlockAddr)));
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
			IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				}
			}

			ArrayFloatVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				}
			}
			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; rghtBlockAddr++, i++) {
				// The negation is done in int arithmetic before widening. It is exact for every
				// int except Integer.MIN_VALUE, which negates to itself.
				lftBlock.addFloat(lftBlockAddr + i, -rghtBlock.readInt(rghtBlockAddr));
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
			IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				}
			}
			ArrayFloatVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				}
			}
			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; rghtBlockAddr++, i++) {
				// Subtracts only the positive part of the right value. A value of 7 adds -7 to the
				// left, and -3 adds 0.
				lftBlock.addFloat(lftBlockAddr + i, -Math.max(0, rghtBlock.readInt(rghtBlockAddr)));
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
			IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				}
			}
			ArrayFloatVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				}
			}
			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; rghtBlockAddr++, i++) {
				// Negating the clamped minimum subtracts only the negative part. A right value of
				// -3 adds +3 to the left, and 7 adds 0.
				lftBlock.addFloat(lftBlockAddr + i, -Math.min(0, rghtBlock.readInt(rghtBlockAddr)));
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
			IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				}
			}
			ArrayFloatVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				}
			}
			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; rghtBlockAddr++, i++) {
				// Overwrites the left slot with writeFloat instead of accumulating. Whatever the
				// left held in these slots is lost, while slots beyond rghtLen are left as they
				// were.
				lftBlock.writeFloat(lftBlockAddr + i, rghtBlock.readInt(rghtBlockAddr));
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

	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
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
		Object fence = acquireFence();
		try {
			IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// The fast path does not spin. A single plain snapshot that fails validation on either
			// side sends the whole operation to slowApplyAsFloat, before any element has been
			// written.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// The fallback runs inside this method's try block. The slow path takes and
				// releases its own fence, and this method's finally still releases the outer one
				// after the return.
				slowApplyAsFloat(left, right, operator);
				return;
			}
			ArrayFloatVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				slowApplyAsFloat(left, right, operator);
				return;
			}
			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			// The right address is not advanced here. applyOperation adds i to both base addresses
			// itself.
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
	 * Repeats the cast, checkIndex and block resolution from scratch, then uses the same
	 * spin-until-valid loops as the other operations. Because of that it always proceeds once a
	 * valid block/position pair is observed, and it writes through the same applyOperation helper
	 * as the fast path.
	 */
	protected void slowApplyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		Object fence = acquireFence();
		try {
			IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				}
			}
			ArrayFloatVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
				}
			}
			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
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
	 * Reads the current left float and the right int at offset i from their respective bases,
	 * passes them to the operator, and stores the result back into the same left slot. For
	 * example, with (a, b) -> a * b, a left value of 2.5 and a right value of 4 give 10.0. The
	 * method does no validation, so callers must already have resolved valid blocks and checked
	 * the range.
	 */
	public static void applyOperation(int i, FloatBinaryOperator operator, BufferIntegerVectorBlock rghtBlock, int rghtBlockAddr, ArrayFloatVector lftBlock, int lftBlockAddr) {
		lftBlock.writeFloat(lftBlockAddr + i, operator.applyAsFloat(lftBlock.readFloat(lftBlockAddr + i), rghtBlock.readInt(rghtBlockAddr + i)));
	}
}
