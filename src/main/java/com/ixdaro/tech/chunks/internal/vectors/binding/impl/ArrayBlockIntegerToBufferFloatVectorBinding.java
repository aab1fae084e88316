/*
 * Adds, subtracts, copies or combines an integer block vector into a float buffer block vector,
 * element by element. Each operation casts both arguments to block vectors and checks that the
 * left can take as many elements as the right holds. It then gets a block and position pair for
 * each side, trying plain reads first and spinning on volatile reads until
 * ABlockVector.validateBlock accepts the pair. Positions are turned into in-block offsets and the
 * loop walks the right vector's size. applyAsFloat hands off to slowApplyAsFloat when a plain read
 * fails validation, and both share applyOperation for the per-element update.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.internal.vectors.buffer.impl.BufferFloatVectorBlock;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayIntegerVector;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Accelerated Block binding between a left {@link IVector} of a {@link BufferFloatVectorBlock} and a right {@link IVector} of
 * a {@link ArrayIntegerVector}. Some optimizations can be made here knowing that the right type is {@link ArrayIntegerVector}.
 */
public class ArrayBlockIntegerToBufferFloatVectorBinding extends AVectorBinding {

	/**
	 * Adds each right integer to the left float at the same index, widening it to float; left
	 * elements past the right vector's size are left unchanged.
	 */
	@Override
	public void plus(IVector left, IVector right) {

		// The generic parameters are unchecked at this cast, so a vector backed by another block
		// type fails with ClassCastException only where getBlock is assigned to the typed local
		// below.
		final IBlockVector<ArrayIntegerVector> rght =
				(IBlockVector<ArrayIntegerVector>) right;
		final IBlockVector<BufferFloatVectorBlock> lft =
				(IBlockVector<BufferFloatVectorBlock>) left;

		// The right size drives both the bound check and the loop; with an empty right vector the
		// loop runs zero times and the left is not touched.
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		// Plain reads come first as the cheap path, and the volatile spin runs only when this pair
		// does not validate.
		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			// Block and position are re-read together on each round, so validateBlock always sees
			// a pair from the same attempt; the loop body is empty and it does not exit until a
			// pair validates.
			while (!ABlockVector.validateBlock(
					rghtBlock = rght.getBlockVolatile(),
					rghtPosition = rght.getPositionVolatile())) ;
		}

		// The left side is resolved only after the right side has a valid pair, with the same
		// plain-then-volatile pattern.
		BufferFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(
					lftBlock = lft.getBlockVolatile(),
					lftPosition = lft.getPositionVolatile())) ;
		}

		// Converts the long vector position into an int offset inside the block, so element i
		// lives at offset plus i.
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			// The int is widened to float, which loses precision above 2^24: for example 16777217
			// is added as 16777216.
			lftBlock.addFloat(lftBlockAddr + i, rghtBlock.readInt(rghtBlockAddr + i));
		}

	}

	/**
	 * Adds only the positive part of each right value: for right values 3 and -2 the left gains 3
	 * and 0.
	 */
	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		final IBlockVector<ArrayIntegerVector> rght =
				(IBlockVector<ArrayIntegerVector>) right;
		final IBlockVector<BufferFloatVectorBlock> lft =
				(IBlockVector<BufferFloatVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(
					rghtBlock = rght.getBlockVolatile(),
					rghtPosition = rght.getPositionVolatile())) ;
		}

		BufferFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(
					lftBlock = lft.getBlockVolatile(),
					lftPosition = lft.getPositionVolatile())) ;
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			// Math.max clamps negative integers to 0 before widening, so those positions add
			// nothing.
			lftBlock.addFloat(lftBlockAddr + i, Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
		}
	}

	/**
	 * Adds only the negative part of each right value: for right values 3 and -2 the left gains 0
	 * and -2.
	 */
	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		final IBlockVector<ArrayIntegerVector> rght =
				(IBlockVector<ArrayIntegerVector>) right;
		final IBlockVector<BufferFloatVectorBlock> lft =
				(IBlockVector<BufferFloatVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(
					rghtBlock = rght.getBlockVolatile(),
					rghtPosition = rght.getPositionVolatile())) ;
		}

		BufferFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(
					lftBlock = lft.getBlockVolatile(),
					lftPosition = lft.getPositionVolatile())) ;
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			lftBlock.addFloat(lftBlockAddr + i, Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
		}

	}

	/**
	 * Subtracts each right integer from the left float by adding its int negation.
	 */
	@Override
	public void minus(IVector left, IVector right) {
		final IBlockVector<ArrayIntegerVector> rght =
				(IBlockVector<ArrayIntegerVector>) right;
		final IBlockVector<BufferFloatVectorBlock> lft =
				(IBlockVector<BufferFloatVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(
					rghtBlock = rght.getBlockVolatile(),
					rghtPosition = rght.getPositionVolatile())) ;
		}

		BufferFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(
					lftBlock = lft.getBlockVolatile(),
					lftPosition = lft.getPositionVolatile())) ;
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			// Negation happens in int arithmetic before widening, so Integer.MIN_VALUE wraps back
			// to itself and -2147483648 is added at that position.
			lftBlock.addFloat(lftBlockAddr + i, -rghtBlock.readInt(rghtBlockAddr + i));
		}

	}

	/**
	 * Subtracts only the positive part of each right value: for right values 3 and -2 the left
	 * loses 3 and 0.
	 */
	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		final IBlockVector<ArrayIntegerVector> rght =
				(IBlockVector<ArrayIntegerVector>) right;
		final IBlockVector<BufferFloatVectorBlock> lft =
				(IBlockVector<BufferFloatVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(
					rghtBlock = rght.getBlockVolatile(),
					rghtPosition = rght.getPositionVolatile())) ;
		}

		BufferFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(
					lftBlock = lft.getBlockVolatile(),
					lftPosition = lft.getPositionVolatile())) ;
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			// Math.max yields zero or more, so its negation never wraps.
			lftBlock.addFloat(lftBlockAddr + i, -Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
		}

	}

	/**
	 * Subtracts only the negative part of each right value, which adds its magnitude: for right
	 * values 3 and -2 the left gains 0 and 2.
	 */
	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		final IBlockVector<ArrayIntegerVector> rght =
				(IBlockVector<ArrayIntegerVector>) right;
		final IBlockVector<BufferFloatVectorBlock> lft =
				(IBlockVector<BufferFloatVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(
					rghtBlock = rght.getBlockVolatile(),
					rghtPosition = rght.getPositionVolatile())) ;
		}

		BufferFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(
					lftBlock = lft.getBlockVolatile(),
					lftPosition = lft.getPositionVolatile())) ;
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			// For Integer.MIN_VALUE, Math.min returns it unchanged and the int negation wraps back
			// to Integer.MIN_VALUE.
			lftBlock.addFloat(lftBlockAddr + i, -Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
		}

	}

	/**
	 * Overwrites the first size() left elements with the widened right integers instead of adding;
	 * later left elements keep their values.
	 */
	@Override
	public void copyFrom(IVector left, IVector right) {
		final IBlockVector<ArrayIntegerVector> rght =
				(IBlockVector<ArrayIntegerVector>) right;
		final IBlockVector<BufferFloatVectorBlock> lft =
				(IBlockVector<BufferFloatVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(
					rghtBlock = rght.getBlockVolatile(),
					rghtPosition = rght.getPositionVolatile())) ;
		}

		BufferFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(
					lftBlock = lft.getBlockVolatile(),
					lftPosition = lft.getPositionVolatile())) ;
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			lftBlock.writeFloat(lftBlockAddr + i, rghtBlock.readInt(rghtBlockAddr + i));
		}

	}

	@Override
	public boolean equals(IVector left, IVector right) {
		return false;
	}

	/**
	 * Among the operator-based combinations only applyAsFloat is supported; the int, long and
	 * double variants throw UnsupportedOperationException.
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

	/**
	 * This methods tries to limit as much as possible the number of bound checks. To achieve so, it first
	 * check the block positions and and do fast access on the blocks directly. However, when the condition
	 * on the operation failed, we fallback on a slower method that forces a volatile read.
	 */
	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		// First, check that index are ok
		final IBlockVector<ArrayIntegerVector> rght =
				(IBlockVector<ArrayIntegerVector>) right;
		// Same unchecked cast as the other methods; the block types are checked only when getBlock
		// results are assigned.
		final IBlockVector<BufferFloatVectorBlock> lft =
				(IBlockVector<BufferFloatVectorBlock>) left;

		// The bound check runs before any block is read, so a too-short left vector is rejected
		// before an element changes.
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		// Then, try to read directly the block. If it fails, fall back on the slow method
		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		// A failed right validation restarts the whole operation in the slow path, which re-reads
		// the size, bounds and both blocks; no element has been written yet.
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			slowApplyAsFloat(left, right, operator);
			return;
		}

		BufferFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		// If the right pair validated but the left did not, the right pair already read is
		// discarded and the slow path reads it again.
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			slowApplyAsFloat(left, right, operator);
			return;
		}

		// If we arrive here it means that left and right block position didn't change (no roll occurred), we
		// can avoid volatile reads.

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		// Each step reads the current left float and writes the result back at the same offset via
		// applyOperation.
		for (int i = 0; i < rghtLen; i++) {
			applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
		}

	}

	/**
	 * Slow path operation that uses volatile reads until the blocks of both vectors are valid.
	 *
	 * @param left     The left vector
	 * @param right    The right vector
	 * @param operator The operator to apply between the two
	 */
	protected void slowApplyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		// The size read and bound check are repeated so this method works when called directly,
		// not only as a fallback from applyAsFloat.
		final IBlockVector<ArrayIntegerVector> rght =
				(IBlockVector<ArrayIntegerVector>) right;
		final IBlockVector<BufferFloatVectorBlock> lft =
				(IBlockVector<BufferFloatVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		// Starts again with plain reads, so a pair that became valid after applyAsFloat gave up is
		// accepted without any volatile read.
		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(
					rghtBlock = rght.getBlockVolatile(),
					rghtPosition = rght.getPositionVolatile())) ;
		}

		BufferFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(
					lftBlock = lft.getBlockVolatile(),
					lftPosition = lft.getPositionVolatile())) ;
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			// Runs the same per-element update as the fast path once both blocks are valid.
			applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
		}
	}

	/**
	 * Writes <code>operator(lftBlock.readFloat(i), rghtBlock.readInt(i))</code> into the left block at the
	 * given raw index.
	 *
	 * @param i             raw index
	 * @param operator      operation to do
	 * @param rghtBlock     Right datasource
	 * @param rghtBlockAddr right position offset
	 * @param lftBlock      Left datasource
	 * @param lftBlockAddr  left position offset
	 */
	public static void applyOperation(int i, FloatBinaryOperator operator, ArrayIntegerVector rghtBlock, int rghtBlockAddr, BufferFloatVectorBlock lftBlock,
			int lftBlockAddr) {
		// The left value is read and written at the same offset, so the operator sees the previous
		// left value: with a summing operator, left 1.5 and right 2 become 3.5.
		lftBlock.writeFloat(
				lftBlockAddr + i,
				operator.applyAsFloat(lftBlock.readFloat(lftBlockAddr + i), rghtBlock.readInt(rghtBlockAddr + i))
		);
	}
}
