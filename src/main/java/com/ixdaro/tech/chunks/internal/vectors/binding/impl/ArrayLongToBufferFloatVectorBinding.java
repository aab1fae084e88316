/*
 * Applies element-wise arithmetic from a long array vector onto a float buffer block vector,
 * changing the left vector in place. Each operation casts its arguments and checks the range 0 to
 * the right size on the left. It then obtains a block and position pair that
 * ABlockVector.validateBlock accepts, re-reading through the volatile getters while that check
 * fails. Right element i lands in block slot getBlockPosition(position) + i. applyAsFloat tries
 * one plain read and hands over to slowApplyAsFloat when it fails, and both route each element
 * through applyOperation.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.internal.vectors.buffer.impl.BufferFloatVectorBlock;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayLongVector;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/** Binding from a long array vector to a float buffer vector. */
@SuppressWarnings("static-method")
public class ArrayLongToBufferFloatVectorBinding extends AVectorBinding {

	/** {@inheritDoc} */
	@Override
	public void plus(final IVector left, final IVector right) {

		// The casts fix the pairing this binding serves: any other right or left type fails here
		// with a ClassCastException before the left vector is touched.
		final var rght = (ArrayLongVector) right;
		@SuppressWarnings("unchecked") final var lft = (IBlockVector<BufferFloatVectorBlock>) left;

		// The right size drives both the range checked on the left and the loop count, so left
		// elements past that range are not written by this method.
		final var rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		// The plain reads come first; the volatile loop below runs only when validateBlock rejects
		// that pair, and it repeats with no bound until a pair passes.
		var lftBlock = lft.getBlock();
		var lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final long[] rghtArray = rght.getUnderlying();
		// getBlockPosition maps the vector position to a first slot inside the block; with a
		// result of 8 and a right size of 3, slots 8, 9 and 10 receive elements 0, 1 and 2.
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		// The loop is bounded by size rather than the underlying array's length, so spare capacity
		// in that array is never read.
		for (var i = 0; i < rghtLen; i++) {
			// addFloat accumulates onto the existing slot value; if its parameter is a float,
			// longs beyond 2^24 are rounded on conversion, e.g. 16777217 arrives as 16777216.
			lftBlock.addFloat(lftBlockAddr + i, rghtArray[i]);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void plusPositiveValues(final IVector left, final IVector right) {

		final var rght = (ArrayLongVector) right;
		@SuppressWarnings("unchecked") final var lft = (IBlockVector<BufferFloatVectorBlock>) left;

		final var rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		var lftBlock = lft.getBlock();
		var lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final long[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (var i = 0; i < rghtLen; i++) {
			// Math.max clips negatives to zero: right values 3, -2, 5 add 3, 0, 5.
			lftBlock.addFloat(lftBlockAddr + i, Math.max(0L, rghtArray[i]));
		}
	}

	/** {@inheritDoc} */
	@Override
	public void plusNegativeValues(final IVector left, final IVector right) {

		final var rght = (ArrayLongVector) right;
		@SuppressWarnings("unchecked") final var lft = (IBlockVector<BufferFloatVectorBlock>) left;

		final var rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		var lftBlock = lft.getBlock();
		var lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final long[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (var i = 0; i < rghtLen; i++) {
			// Math.min keeps only the negatives: right values 3, -2, 5 add 0, -2, 0.
			lftBlock.addFloat(lftBlockAddr + i, Math.min(0L, rghtArray[i]));
		}
	}

	/** {@inheritDoc} */
	@Override
	public void minus(final IVector left, final IVector right) {

		final var rght = (ArrayLongVector) right;
		@SuppressWarnings("unchecked") final var lft = (IBlockVector<BufferFloatVectorBlock>) left;

		final var rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		var lftBlock = lft.getBlock();
		var lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final long[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (var i = 0; i < rghtLen; i++) {
			// Subtraction is an add of the negated long, and the negation happens in long
			// arithmetic before conversion, so Long.MIN_VALUE stays Long.MIN_VALUE.
			lftBlock.addFloat(lftBlockAddr + i, -rghtArray[i]);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void minusPositiveValues(final IVector left, final IVector right) {

		final var rght = (ArrayLongVector) right;
		@SuppressWarnings("unchecked") final var lft = (IBlockVector<BufferFloatVectorBlock>) left;

		final var rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		var lftBlock = lft.getBlock();
		var lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final long[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (var i = 0; i < rghtLen; i++) {
			// Only positive parts are subtracted: right values 3, -2 add -3 and 0.
			lftBlock.addFloat(lftBlockAddr + i, -Math.max(0L, rghtArray[i]));
		}
	}

	/** {@inheritDoc} */
	@Override
	public void minusNegativeValues(final IVector left, final IVector right) {

		final var rght = (ArrayLongVector) right;
		@SuppressWarnings("unchecked") final var lft = (IBlockVector<BufferFloatVectorBlock>) left;

		final var rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		var lftBlock = lft.getBlock();
		var lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final long[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (var i = 0; i < rghtLen; i++) {
			// Negating the negative part makes the left grow by each negative's magnitude: right
			// values 3, -2 add 0 and 2.
			lftBlock.addFloat(lftBlockAddr + i, -Math.min(0L, rghtArray[i]));
		}
	}

	/** {@inheritDoc} */
	@Override
	public void copyFrom(final IVector left, final IVector right) {

		final var rght = (ArrayLongVector) right;
		@SuppressWarnings("unchecked") final var lft = (IBlockVector<BufferFloatVectorBlock>) left;

		final var rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		var lftBlock = lft.getBlock();
		var lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final long[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (var i = 0; i < rghtLen; i++) {
			// Unlike the add methods, writeFloat replaces the slot, so prior left contents in the
			// covered range are discarded.
			lftBlock.writeFloat(lftBlockAddr + i, rghtArray[i]);
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(final IVector left, final IVector right) {
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public void applyAsInt(final IVector left, final IVector right, IntBinaryOperator operator) {
		// This binding applies only float operators; int, long and double operators are rejected
		// with an exception naming the runtime class.
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + getClass().getName());
	}

	/** {@inheritDoc} */
	@Override
	public void applyAsLong(final IVector left, final IVector right, LongBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + getClass().getName());
	}

	/** {@inheritDoc} */
	@Override
	public void applyAsDouble(final IVector left, final IVector right, DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + getClass().getName());
	}

	/** {@inheritDoc} */
	@Override
	public void applyAsFloat(final IVector left, final IVector right, FloatBinaryOperator operator) {
		final var rght = (ArrayLongVector) right;
		@SuppressWarnings("unchecked") final var lft = (IBlockVector<BufferFloatVectorBlock>) left;

		final var rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		var lftBlock = lft.getBlock();
		var lftPosition = lft.getPosition();

		// Fast path with a single plain read; if the pair does not validate, nothing has been
		// written yet, so the whole operation restarts in slowApplyAsFloat, which repeats the
		// range check and then waits on the volatile getters.
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			slowApplyAsFloat(left, right, operator);
			return;
		}

		final long[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (var i = 0; i < rghtLen; i++) {
			// Each element is a read-modify-write of one slot, so the operator sees the current
			// left value rather than a snapshot taken before the loop.
			applyOperation(i, operator, rghtArray, lftBlock, lftBlockAddr);
		}
	}

	/** Applies the operator after waiting for a consistent block and position. */
	protected void slowApplyAsFloat(final IVector left, final IVector right, FloatBinaryOperator operator) {
		// This repeats applyAsFloat from the start, but keeps re-reading through the volatile
		// getters until validateBlock accepts the pair, instead of giving up after one plain read.
		final var rght = (ArrayLongVector) right;
		@SuppressWarnings("unchecked") final var lft = (IBlockVector<BufferFloatVectorBlock>) left;

		final var rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		var lftBlock = lft.getBlock();
		var lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final long[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (var i = 0; i < rghtLen; i++) {
			applyOperation(i, operator, rghtArray, lftBlock, lftBlockAddr);
		}
	}

	/** Writes the result of the operator on the left value and the right value at index {@code i}. */
	public static void applyOperation(final int i, final FloatBinaryOperator operator, final long[] rghtArray, final BufferFloatVectorBlock lftBlock, int lftBlockAddr) {
		// The left float is the operator's first argument and the right long its second; with a
		// left of 1.5, a right of 2 and an adding operator, 3.5 is written back to the same slot.
		lftBlock.writeFloat(lftBlockAddr + i, operator.applyAsFloat(lftBlock.readFloat(lftBlockAddr + i), rghtArray[i]));
	}
}
