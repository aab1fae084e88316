/*
 * Implements element-wise arithmetic, copying, equality and float-operator work where the right
 * operand is an ArrayFloatVector and the left is a block vector over a BufferFloatVectorBlock.
 * Each non-throwing method follows the same path. It casts both operands and calls checkIndex on
 * the left for the right's length. It then obtains a block and position pair that
 * ABlockVector.validateBlock accepts and turns the position into a base offset with
 * getBlockPosition. Finally it walks the right's backing float array and reads or writes the block
 * at base offset plus index. Only the first right.size() elements of the left are touched, and the
 * int, long and double operator variants throw UnsupportedOperationException.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.internal.vectors.buffer.impl.BufferFloatVectorBlock;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayFloatVector;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Binding from {@link ArrayFloatVector} to a {@link IBlockVector} backed by {@link BufferFloatVectorBlock}.
 *
 */
@SuppressWarnings("unchecked")
public class ArrayFloatToBufferFloatVectorBinding extends AVectorBinding {

	/**
	 * Adds each right element into the block through addFloat at the matching offset; for right
	 * [1.5, -2] and a base offset of 8, offsets 8 and 9 receive 1.5 and -2.
	 */
	@Override
	public void plus(IVector left, IVector right) {
		final ArrayFloatVector rght = (ArrayFloatVector) right;
		final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
		final int rghtLen = rght.size();
		// The range check uses the right's length and runs before the block is read, so a left
		// longer than the right keeps its tail unchanged, and an empty right still goes through
		// the check and the block reads.
		lft.checkIndex(0, rghtLen);
		// The block and position are read first with the plain getters; if that pair fails
		// validateBlock, both are re-read together through the volatile getters until a pair
		// passes, so the offset below is always computed from a validated pair.
		BufferFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final float[] rghtArray = rght.getUnderlying();
		// This int base offset is added to every loop index, so right element i lands at
		// lftBlockAddr + i in the block.
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			lftBlock.addFloat(lftBlockAddr + i, rghtArray[i]);
		}
	}

	/**
	 * Negative right elements are clamped to 0 by Math.max(0f, x) before adding, so right [3, -2]
	 * adds 3 and 0; a NaN element still yields NaN.
	 */
	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		final ArrayFloatVector rght = (ArrayFloatVector) right;
		final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		BufferFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final float[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			lftBlock.addFloat(lftBlockAddr + i, Math.max(0f, rghtArray[i]));
		}
	}

	/**
	 * Only the non-positive part is added: Math.min(0f, x) turns right [3, -2] into 0 and -2.
	 */
	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		final ArrayFloatVector rght = (ArrayFloatVector) right;
		final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		BufferFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final float[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			lftBlock.addFloat(lftBlockAddr + i, Math.min(0f, rghtArray[i]));
		}
	}

	/**
	 * Subtraction passes the negated right element to addFloat, so right [3, -2] adds -3 and 2.
	 */
	@Override
	public void minus(IVector left, IVector right) {
		final ArrayFloatVector rght = (ArrayFloatVector) right;
		final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		BufferFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final float[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			lftBlock.addFloat(lftBlockAddr + i, -rghtArray[i]);
		}
	}

	/**
	 * Subtracts only positive parts: -Math.max(0f, x) turns right [3, -2] into -3 and -0.0f.
	 */
	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		final ArrayFloatVector rght = (ArrayFloatVector) right;
		final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		BufferFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final float[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			lftBlock.addFloat(lftBlockAddr + i, -Math.max(0f, rghtArray[i]));
		}
	}

	/**
	 * Subtracts only negative parts, which raises the left by their magnitude: -Math.min(0f, x)
	 * turns right [3, -2] into -0.0f and 2.
	 */
	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		final ArrayFloatVector rght = (ArrayFloatVector) right;
		final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		BufferFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final float[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			lftBlock.addFloat(lftBlockAddr + i, -Math.min(0f, rghtArray[i]));
		}
	}

	/**
	 * Overwrites the first right.size() slots with writeFloat instead of accumulating; slots past
	 * that length keep their values.
	 */
	@Override
	public void copyFrom(IVector left, IVector right) {
		final ArrayFloatVector rght = (ArrayFloatVector) right;
		final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		BufferFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final float[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			lftBlock.writeFloat(lftBlockAddr + i, rghtArray[i]);
		}
	}

	/**
	 * Compares bit patterns via Float.floatToIntBits, so NaN matches NaN while 0.0f and -0.0f
	 * differ, and the loop returns false at the first mismatch.
	 */
	@Override
	public boolean equals(IVector left, IVector right) {
		// The size test uses only IVector.size and runs before the casts, so operands of different
		// lengths return false without being cast or range-checked.
		if (right.size() != left.size()) {
			return false;
		}
		final ArrayFloatVector rght = (ArrayFloatVector) right;
		final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		BufferFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final float[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			if (Float.floatToIntBits(rghtArray[i]) != Float.floatToIntBits(lftBlock.readFloat(lftBlockAddr + i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Only float operators are supported for this pair; the int, long and double variants throw.
	 */
	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Unlike the arithmetic methods, this one has no inline retry: if the plain block and position
	 * fail validateBlock, the whole call is handed to slowApplyAsFloat and this method returns.
	 */
	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		final ArrayFloatVector rght = (ArrayFloatVector) right;
		final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		BufferFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			// slowApplyAsFloat starts over, repeating the range check and the plain reads before
			// it falls back to the volatile retry loop.
			slowApplyAsFloat(left, right, operator);
			return;
		}
		final float[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		// Each block element is read, combined with the right element as (block value, array
		// value) and written back at the same offset.
		for (int i = 0; i < rghtLen; i++) {
			applyOperation(i, operator, rghtArray, lftBlock, lftBlockAddr);
		}
	}

	/**
	 * Runs the same element loop as applyAsFloat, but guarded by the volatile retry loop used by
	 * the arithmetic methods, so it proceeds only with a pair that passed validateBlock.
	 */
	protected void slowApplyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		final ArrayFloatVector rght = (ArrayFloatVector) right;
		final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		BufferFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}
		final float[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			applyOperation(i, operator, rghtArray, lftBlock, lftBlockAddr);
		}
	}

	/**
	 * Applies the operator to the i-th element of the block and the i-th element of the array,
	 * storing the result back into the block.
	 */
	public static void applyOperation(int i, FloatBinaryOperator operator,
			final float[] rghtArray, BufferFloatVectorBlock lftBlock, final int lftBlockAddr) {
		// Argument order matters for non-commutative operators: with subtraction, block value 5
		// and array value 2, the stored value is 3.
		lftBlock.writeFloat(lftBlockAddr + i,
				operator.applyAsFloat(lftBlock.readFloat(lftBlockAddr + i), rghtArray[i]));
	}

}
