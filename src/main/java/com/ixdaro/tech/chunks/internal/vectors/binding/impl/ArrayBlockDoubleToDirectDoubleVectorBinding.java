/*
 * Adds, subtracts, copies, compares or combines double values element by element, where the right
 * operand is a block vector whose data sits in a shared ArrayDoubleVector block at some position,
 * and the left operand is updated in place through its random-access view. The supported methods
 * follow one path. They cast the right vector, check indices 0 to the right's size against the
 * left, and read the block and its position. They re-read the pair with the volatile getters until
 * validateBlock accepts it, turn the position into an int offset, and loop over the right's length
 * reading block element offset + i. applyAsDouble tries plain reads once and hands off to
 * slowApplyAsDouble, which does the retry; both apply the operator per element through
 * applyOperation, while the int, long and float apply variants throw
 * UnsupportedOperationException.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.api.vectors.impl.AVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayDoubleVector;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Optimized implementation of {@link IVectorBinding} for left {@link IDoubleVector} direct vector
 * and right {@link ArrayDoubleVector} block vector.
 */
public class ArrayBlockDoubleToDirectDoubleVectorBinding extends AVectorBinding {
	/** {@inheritDoc} */
	@Override
	public void plus(final IVector left, final IVector right) {
		// A right vector that is not an IBlockVector fails here with ClassCastException; because
		// of erasure, the ArrayDoubleVector block type is only checked when getBlock's result is
		// assigned below.
		@SuppressWarnings("unchecked") final IBlockVector<ArrayDoubleVector> rght = (IBlockVector<ArrayDoubleVector>) right;
		// Left is read and written through its random-access view, cast to AVector so that
		// checkIndex and the double accessors are available.
		final AVector lft = (AVector) left.toRandomAccessVector();
		final int rghtLen = rght.size();
		// Bounds are checked against the right's length, not the left's, and before any write; a
		// longer left keeps its entries past rghtLen unchanged.
		lft.checkIndex(0, rghtLen);
		// take block & position to perform an optimistic reading
		ArrayDoubleVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		// The first attempt uses the plain getters; only when validateBlock rejects that pair does
		// the loop re-read both values through the volatile getters, with no retry limit. Block
		// and position are reassigned together in each call, so the pair used below is always one
		// that passed validation.
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(
					rghtBlock = rght.getBlockVolatile(),
					rghtPosition = rght.getPositionVolatile())) {
				// retry to perform an optimistic reading
			}
		}
		// getBlockPosition turns the long position into the int offset of this vector's first
		// element inside the shared block, so element i of right is block element rghtBlockAddr +
		// i.
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		// Each left element becomes left[i] + block[offset + i]; for example 1.5 plus 2.0 gives
		// 3.5.
		for (int i = 0; i < rghtLen; i++) {
			lft.writeDouble(
					i,
					lft.readDouble(i)
							+ rghtBlock.readDouble(rghtBlockAddr + i));
		}
	}

	/** {@inheritDoc} */
	@Override
	public void plusPositiveValues(final IVector left, final IVector right) {
		@SuppressWarnings("unchecked") final IBlockVector<ArrayDoubleVector> rght = (IBlockVector<ArrayDoubleVector>) right;
		final AVector lft = (AVector) left.toRandomAccessVector();
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		// take block & position to perform an optimistic reading
		ArrayDoubleVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(
					rghtBlock = rght.getBlockVolatile(),
					rghtPosition = rght.getPositionVolatile())) {
				// retry to perform an optimistic reading
			}
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		for (int i = 0; i < rghtLen; i++) {
			// Negative right values are clamped to 0.0 before adding: left 1.0 with right -2.0
			// stays 1.0, and with right 3.0 becomes 4.0.
			lft.writeDouble(
					i,
					lft.readDouble(i) + Math.max(0.0, rghtBlock.readDouble(rghtBlockAddr + i)));
		}
	}

	/** {@inheritDoc} */
	@Override
	public void plusNegativeValues(final IVector left, final IVector right) {
		@SuppressWarnings("unchecked") final IBlockVector<ArrayDoubleVector> rght = (IBlockVector<ArrayDoubleVector>) right;
		final AVector lft = (AVector) left.toRandomAccessVector();
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		// take block & position to perform an optimistic reading
		ArrayDoubleVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(
					rghtBlock = rght.getBlockVolatile(),
					rghtPosition = rght.getPositionVolatile())) {
				// retry to perform an optimistic reading
			}
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		for (int i = 0; i < rghtLen; i++) {
			// Positive right values are clamped to 0.0, so only negatives are added: left 1.0 with
			// right -2.0 becomes -1.0, and with right 3.0 stays 1.0.
			lft.writeDouble(
					i,
					lft.readDouble(i) + Math.min(0.0, rghtBlock.readDouble(rghtBlockAddr + i)));
		}
	}

	/** {@inheritDoc} */
	@Override
	public void minus(final IVector left, final IVector right) {
		@SuppressWarnings("unchecked") final IBlockVector<ArrayDoubleVector> rght = (IBlockVector<ArrayDoubleVector>) right;
		final AVector lft = (AVector) left.toRandomAccessVector();
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		// take block & position to perform an optimistic reading
		ArrayDoubleVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(
					rghtBlock = rght.getBlockVolatile(),
					rghtPosition = rght.getPositionVolatile())) {
				// retry to perform an optimistic reading
			}
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		for (int i = 0; i < rghtLen; i++) {
			// Subtracts each right element from the matching left one in place: left 5.0 and right
			// 2.0 give 3.0.
			lft.writeDouble(
					i,
					lft.readDouble(i)
							- rghtBlock.readDouble(rghtBlockAddr + i));
		}
	}

	/** {@inheritDoc} */
	@Override
	public void minusPositiveValues(final IVector left, final IVector right) {
		@SuppressWarnings("unchecked") final IBlockVector<ArrayDoubleVector> rght = (IBlockVector<ArrayDoubleVector>) right;
		final AVector lft = (AVector) left.toRandomAccessVector();
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		// take block & position to perform an optimistic reading
		ArrayDoubleVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(
					rghtBlock = rght.getBlockVolatile(),
					rghtPosition = rght.getPositionVolatile())) {
				// retry to perform an optimistic reading
			}
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		for (int i = 0; i < rghtLen; i++) {
			// Only positive right values are subtracted: left 1.0 with right 3.0 gives -2.0, and
			// with right -2.0 stays 1.0.
			lft.writeDouble(
					i,
					lft.readDouble(i) - Math.max(0.0, rghtBlock.readDouble(rghtBlockAddr + i)));
		}
	}

	/** {@inheritDoc} */
	@Override
	public void minusNegativeValues(final IVector left, final IVector right) {
		@SuppressWarnings("unchecked") final IBlockVector<ArrayDoubleVector> rght = (IBlockVector<ArrayDoubleVector>) right;
		final AVector lft = (AVector) left.toRandomAccessVector();
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		// take block & position to perform an optimistic reading
		ArrayDoubleVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(
					rghtBlock = rght.getBlockVolatile(),
					rghtPosition = rght.getPositionVolatile())) {
				// retry to perform an optimistic reading
			}
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		for (int i = 0; i < rghtLen; i++) {
			// Only negative right values are subtracted, so left can only grow: left 1.0 with
			// right -2.0 gives 3.0, and with right 3.0 stays 1.0.
			lft.writeDouble(
					i,
					lft.readDouble(i) - Math.min(0.0, rghtBlock.readDouble(rghtBlockAddr + i)));
		}
	}

	/** {@inheritDoc} */
	@Override
	public void copyFrom(final IVector left, final IVector right) {
		@SuppressWarnings("unchecked") final IBlockVector<ArrayDoubleVector> rght = (IBlockVector<ArrayDoubleVector>) right;
		final AVector lft = (AVector) left.toRandomAccessVector();
		final int rghtLen = rght.size();
		// Checks boundaries.
		lft.checkIndex(0, rghtLen);
		// Takes block & position to perform an optimistic reading.
		ArrayDoubleVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(
					rghtBlock = rght.getBlockVolatile(),
					rghtPosition = rght.getPositionVolatile())) {
				// Retries to perform an optimistic reading.
			}
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		// Overwrites the first rghtLen entries of left with the right's values; nothing is read
		// from left.
		for (int i = 0; i < rghtLen; i++) {
			lft.writeDouble(
					i,
					rghtBlock.readDouble(rghtBlockAddr + i));
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(IVector left, IVector right) {
		// Sizes are compared on the vectors as passed, before any cast, so vectors of different
		// lengths return false without touching the block.
		if (right.size() != left.size()) {
			return false;
		}
		@SuppressWarnings("unchecked") final IBlockVector<ArrayDoubleVector> rght = (IBlockVector<ArrayDoubleVector>) right;
		final AVector lft = (AVector) left.toRandomAccessVector();
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		// take block & position to perform an optimistic reading
		ArrayDoubleVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(
					rghtBlock = rght.getBlockVolatile(),
					rghtPosition = rght.getPositionVolatile())) {
				// retry to perform an optimistic reading
			}
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		for (int i = 0; i < rghtLen; i++) {
			// The comparison is on bit patterns: two NaNs with the same bits count as equal, while
			// 0.0 and -0.0 differ, unlike ==.
			if (Double.doubleToLongBits(rghtBlock.readDouble(rghtBlockAddr + i)) != Double.doubleToLongBits(lft.readDouble(i))) {
				return false;
			}
		}
		// Reached only when every pair matched, which includes two empty vectors.
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public void applyAsInt(final IVector left, final IVector right, final IntBinaryOperator operator) {
		// No int arithmetic is offered for this pairing; callers get an exception naming the
		// concrete class.
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	/** {@inheritDoc} */
	@Override
	public void applyAsLong(final IVector left, final IVector right, final LongBinaryOperator operator) {
		// Like applyAsInt, the long variant always throws.
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	/** {@inheritDoc} */
	@Override
	public void applyAsDouble(final IVector left, final IVector right, final DoubleBinaryOperator operator) {
		@SuppressWarnings("unchecked") final IBlockVector<ArrayDoubleVector> rght = (IBlockVector<ArrayDoubleVector>) right;
		final AVector lft = (AVector) left.toRandomAccessVector();
		final int rghtLen = rght.size();
		// Checks boundaries.
		lft.checkIndex(0, rghtLen);
		// Takes block & position to perform an optimistic reading.
		final ArrayDoubleVector rghtBlock = rght.getBlock();
		final long rghtPosition = rght.getPosition();
		// Here the block and position are final, so a failed first validation does not spin in
		// place; the whole operation is redone by slowApplyAsDouble from the original vectors.
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			slowApplyAsDouble(left, right, operator);
			return;
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		for (int i = 0; i < rghtLen; i++) {
			// Each element goes through the shared static helper, the same one the slow path uses.
			applyOperation(i, operator, rghtBlock, rghtBlockAddr, lft);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void applyAsFloat(final IVector left, final IVector right, final FloatBinaryOperator operator) {
		// The float variant always throws, as do the int and long ones.
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * This method is supposed to be called if optimistic reading fail applying to the given operator.
	 */
	protected void slowApplyAsDouble(final IVector left, final IVector right, final DoubleBinaryOperator operator) {
		// The setup is repeated because applyAsDouble passes only the original vectors, not the
		// rejected block or position; this path then re-reads with the volatile getters until
		// validateBlock accepts a pair, and applies the operator exactly as the fast path does.
		@SuppressWarnings("unchecked") final IBlockVector<ArrayDoubleVector> rght = (IBlockVector<ArrayDoubleVector>) right;
		final AVector lft = (AVector) left.toRandomAccessVector();
		final int rghtLen = rght.size();
		// Checks boundaries.
		lft.checkIndex(0, rghtLen);
		// Takes block & position to perform an optimistic reading.
		ArrayDoubleVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(
					rghtBlock = rght.getBlockVolatile(),
					rghtPosition = rght.getPositionVolatile())) {
				// Retries to perform an optimistic reading.
			}
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		for (int i = 0; i < rghtLen; i++) {
			applyOperation(i, operator, rghtBlock, rghtBlockAddr, lft);
		}
	}

	/**
	 * Stores operator(left[i], block[offset + i]) at index i of lft, with left as the first
	 * operand, so a subtracting operator yields left minus right. It checks no bounds itself;
	 * callers run checkIndex and validate the block first.
	 */
	public static void applyOperation(final int i, final DoubleBinaryOperator operator, final ArrayDoubleVector rghtBlock, final int rghtBlockAddr, final IVector lft) {
		lft.writeDouble(
				i,
				operator.applyAsDouble(lft.readDouble(i), rghtBlock.readDouble(rghtBlockAddr + i)));
	}
}
