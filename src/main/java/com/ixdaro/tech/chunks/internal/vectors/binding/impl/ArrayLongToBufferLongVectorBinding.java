/*
 * Applies element-wise arithmetic, copying, comparison and long operators from a long array vector
 * onto a long buffer block vector, changing the left vector in place. Every method that touches
 * data casts its arguments, checks the range 0 to the right size on the left, and obtains a block
 * and position pair accepted by ABlockVector.validateBlock, re-reading through the volatile
 * getters while the check fails. Right element i maps to block slot getBlockPosition(position) +
 * i. applyAsLong tries one plain read first and falls back to slowApplyAsLong, and both delegate
 * each element to applyOperation.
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

/** Binding from a long array vector to a long buffer vector. */
@SuppressWarnings("static-method")
public class ArrayLongToBufferLongVectorBinding extends AVectorBinding {

	/** {@inheritDoc} */
	@Override
	public void plus(final IVector left, final IVector right) {
		// A right that is not an ArrayLongVector, or a left of another block type, fails at these
		// casts before any slot is read or written.
		final var rght = (ArrayLongVector) right;
		@SuppressWarnings("unchecked") final var lft = (IBlockVector<BufferLongVectorBlock>) left;

		// Only as many left elements as the right holds are checked and changed; a longer left
		// keeps its tail untouched by this method.
		final var rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		// Plain reads are tried first because the volatile loop below is entered only when
		// validateBlock rejects this pair; the loop then retries with no bound until a pair
		// passes.
		var lftBlock = lft.getBlock();
		var lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
		}

		final long[] rghtArray = rght.getUnderlying();
		// getBlockPosition turns the vector position into the block's starting slot; a result of 4
		// with 2 right elements touches slots 4 and 5.
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		// The count comes from size, not the array length, so unused capacity in the underlying
		// array is skipped.
		for (var i = 0; i < rghtLen; i++) {
			// Both sides are longs, so the element is passed without conversion and accumulated
			// onto the slot's current value.
			lftBlock.addLong(lftBlockAddr + i, rghtArray[i]);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void plusPositiveValues(final IVector left, final IVector right) {

		final var rght = (ArrayLongVector) right;
		@SuppressWarnings("unchecked") final var lft = (IBlockVector<BufferLongVectorBlock>) left;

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
			// Negatives are clipped to zero: right values 4, -1, 7 add 4, 0, 7.
			lftBlock.addLong(lftBlockAddr + i, Math.max(0L, rghtArray[i]));
		}
	}

	/** {@inheritDoc} */
	@Override
	public void plusNegativeValues(final IVector left, final IVector right) {

		final var rght = (ArrayLongVector) right;
		@SuppressWarnings("unchecked") final var lft = (IBlockVector<BufferLongVectorBlock>) left;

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
			// Positives are clipped to zero: right values 4, -1, 7 add 0, -1, 0.
			lftBlock.addLong(lftBlockAddr + i, Math.min(0L, rghtArray[i]));
		}
	}

	/** {@inheritDoc} */
	@Override
	public void minus(final IVector left, final IVector right) {

		final var rght = (ArrayLongVector) right;
		@SuppressWarnings("unchecked") final var lft = (IBlockVector<BufferLongVectorBlock>) left;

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
			// Subtraction is an add of the negated value; -Long.MIN_VALUE evaluates to
			// Long.MIN_VALUE in long arithmetic.
			lftBlock.addLong(lftBlockAddr + i, -rghtArray[i]);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void minusPositiveValues(final IVector left, final IVector right) {

		final var rght = (ArrayLongVector) right;
		@SuppressWarnings("unchecked") final var lft = (IBlockVector<BufferLongVectorBlock>) left;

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
			// Only positive parts are taken away: right values 4, -1 add -4 and 0.
			lftBlock.addLong(lftBlockAddr + i, -Math.max(0L, rghtArray[i]));
		}
	}

	/** {@inheritDoc} */
	@Override
	public void minusNegativeValues(final IVector left, final IVector right) {

		final var rght = (ArrayLongVector) right;
		@SuppressWarnings("unchecked") final var lft = (IBlockVector<BufferLongVectorBlock>) left;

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
			// Negating the negative part raises the left by each negative's magnitude: right
			// values 4, -1 add 0 and 1.
			lftBlock.addLong(lftBlockAddr + i, -Math.min(0L, rghtArray[i]));
		}
	}

	/** {@inheritDoc} */
	@Override
	public void copyFrom(final IVector left, final IVector right) {

		final var rght = (ArrayLongVector) right;
		@SuppressWarnings("unchecked") final var lft = (IBlockVector<BufferLongVectorBlock>) left;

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
			// writeLong replaces each covered slot, so this is a copy, not an accumulation.
			lftBlock.writeLong(lftBlockAddr + i, rghtArray[i]);
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(final IVector left, final IVector right) {
		// Vectors of different sizes are unequal without any block access; two empty vectors pass
		// this test and the loop below, so they compare equal.
		if (right.size() != left.size()) {
			return false;
		}
		final var rght = (ArrayLongVector) right;
		@SuppressWarnings("unchecked") final var lft = (IBlockVector<BufferLongVectorBlock>) left;

		final var rghtLen = rght.size();
		// The range check runs after the size test, so a size mismatch returns false rather than
		// reaching the check.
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
			// The comparison stops at the first differing element, so a mismatch at index 0 reads
			// only one slot.
			if (rghtArray[i] != lftBlock.readLong(lftBlockAddr + i)) {
				return false;
			}
		}
		// Reached only when every index from 0 to the shared size matched.
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public void applyAsInt(final IVector left, final IVector right, IntBinaryOperator operator) {
		// Only long operators are applied by this binding; int, double and float operators are
		// rejected with an exception naming the runtime class.
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + getClass().getName());
	}

	/** {@inheritDoc} */
	@Override
	public void applyAsLong(final IVector left, final IVector right, LongBinaryOperator operator) {
		final var rght = (ArrayLongVector) right;
		@SuppressWarnings("unchecked") final var lft = (IBlockVector<BufferLongVectorBlock>) left;

		final var rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		var lftBlock = lft.getBlock();
		var lftPosition = lft.getPosition();

		// If the single plain read gives a pair that does not validate, nothing has been written,
		// so slowApplyAsLong can safely redo the range check and wait for a valid pair.
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			slowApplyAsLong(left, right, operator);
			return;
		}

		final long[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (var i = 0; i < rghtLen; i++) {
			// Each slot is read, combined and written back in turn, so the operator always sees
			// the left's current value at that index.
			applyOperation(i, operator, rghtArray, lftBlock, lftBlockAddr);
		}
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
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + getClass().getName());
	}

	/** Applies the operator after waiting for a consistent block and position. */
	protected void slowApplyAsLong(final IVector left, final IVector right, LongBinaryOperator operator) {
		// This is the same work as applyAsLong, except that it keeps re-reading through the
		// volatile getters until validateBlock accepts the pair.
		final var rght = (ArrayLongVector) right;
		@SuppressWarnings("unchecked") final var lft = (IBlockVector<BufferLongVectorBlock>) left;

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
	public static void applyOperation(final int i, final LongBinaryOperator operator, final long[] rghtArray, final BufferLongVectorBlock lftBlock, int lftBlockAddr) {
		// The left slot value is the operator's first argument and the right element its second;
		// with a left of 10, a right of 3 and a subtracting operator, 7 is written back.
		lftBlock.writeLong(lftBlockAddr + i, operator.applyAsLong(lftBlock.readLong(lftBlockAddr + i), rghtArray[i]));
	}
}
