/*
 * Element-wise kernels that fold a right vector of ArrayFloatVector blocks into a left vector of
 * BufferDoubleVectorBlock blocks, by adding, subtracting, copying or applying a double operator.
 * Each operation casts both arguments and checks left's range against right's size. It then gets a
 * block and position pair for each side, right first: a plain read, then spinning on the volatile
 * getters until validateBlock accepts the pair. It turns each position into a block offset and
 * loops over right's length, widening every float to double. applyAsDouble tries the plain reads
 * once and otherwise hands the whole call to slowApplyAsDouble; both use applyOperation for each
 * element.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.internal.vectors.buffer.impl.BufferDoubleVectorBlock;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayFloatVector;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Adds no fields of its own, so all state an operation touches lives in the two vectors passed in.
 */
public class ArrayBlockFloatToBufferDoubleVectorBinding extends AVectorBinding {

	public ArrayBlockFloatToBufferDoubleVectorBinding() {
		super();
	}

	/**
	 * Adds each right float, widened to double, into the matching left element; left elements at
	 * or past right's length are untouched. Example: left 1.0 and right 0.5f give 1.5.
	 */
	@Override
	public void plus(final IVector left, final IVector right) {
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

		final int rghtLen = rght.size();

		// Left is checked over the range from 0 for right's length, since the loop below touches
		// exactly that many left elements.
		lft.checkIndex(0, rghtLen);

		ArrayFloatVector rghtBlock;
		long rghtPosition;
		BufferDoubleVectorBlock lftBlock;
		long lftPosition;

		// A plain read comes first; the pair is used as is only when validateBlock accepts it.
		rghtBlock = rght.getBlock();
		rghtPosition = rght.getPosition();

		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			// Otherwise spin on the volatile getters, re-reading block and position together each
			// pass until validateBlock accepts them; there is no timeout, so the call waits as
			// long as that takes.
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
					rghtPosition = rght.getPositionVolatile())) {
				//nothing
			}
		}

		// Left goes through the same read-then-spin procedure, only after right's pair is settled.
		lftBlock = lft.getBlock();
		lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
					lftPosition = lft.getPositionVolatile())) {
				//nothing
			}
		}

		// Positions are longs; getBlockPosition turns each into the int offset inside its block
		// that readFloat, addDouble and writeDouble take.
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		// Element i of right pairs with element i of left, each shifted by its own offset: with
		// offsets 4 and 10, i = 2 reads right slot 6 and updates left slot 12.
		for (int i = 0; i < rghtLen; i++) {
			// addDouble accumulates into the existing left value rather than replacing it.
			lftBlock.addDouble(lftBlockAddr + i, rghtBlock.readFloat(rghtBlockAddr + i));
		}
	}

	/**
	 * Adds only the positive part: max(0f, v) is 0 for v = -2.5f, leaving that element unchanged,
	 * while v = 3f adds 3.0.
	 */
	@Override
	public void plusPositiveValues(final IVector left, final IVector right) {
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

		final int rghtLen = rght.size();

		lft.checkIndex(0, rghtLen);

		ArrayFloatVector rghtBlock;
		long rghtPosition;
		BufferDoubleVectorBlock lftBlock;
		long lftPosition;

		rghtBlock = rght.getBlock();
		rghtPosition = rght.getPosition();

		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
					rghtPosition = rght.getPositionVolatile())) {
				//nothing
			}
		}

		lftBlock = lft.getBlock();
		lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
					lftPosition = lft.getPositionVolatile())) {
				//nothing
			}
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			lftBlock.addDouble(lftBlockAddr + i, Math.max(0f, rghtBlock.readFloat(rghtBlockAddr + i)));
		}
	}

	/**
	 * Adds only the negative part: v = 3f adds 0, v = -2.5f adds -2.5.
	 */
	@Override
	public void plusNegativeValues(final IVector left, final IVector right) {
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

		final int rghtLen = rght.size();

		lft.checkIndex(0, rghtLen);

		ArrayFloatVector rghtBlock;
		long rghtPosition;
		BufferDoubleVectorBlock lftBlock;
		long lftPosition;

		rghtBlock = rght.getBlock();
		rghtPosition = rght.getPosition();

		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
					rghtPosition = rght.getPositionVolatile())) {
				//nothing
			}
		}

		lftBlock = lft.getBlock();
		lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
					lftPosition = lft.getPositionVolatile())) {
				//nothing
			}
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			lftBlock.addDouble(lftBlockAddr + i, Math.min(0f, rghtBlock.readFloat(rghtBlockAddr + i)));
		}
	}

	/**
	 * Subtracts by adding the negated float, so right 0.5f turns left 2.0 into 1.5.
	 */
	@Override
	public void minus(final IVector left, final IVector right) {
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

		final int rghtLen = rght.size();

		lft.checkIndex(0, rghtLen);

		ArrayFloatVector rghtBlock;
		long rghtPosition;
		BufferDoubleVectorBlock lftBlock;
		long lftPosition;

		rghtBlock = rght.getBlock();
		rghtPosition = rght.getPosition();

		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
					rghtPosition = rght.getPositionVolatile())) {
				//nothing
			}
		}

		lftBlock = lft.getBlock();
		lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
					lftPosition = lft.getPositionVolatile())) {
				//nothing
			}
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			lftBlock.addDouble(lftBlockAddr + i, -rghtBlock.readFloat(rghtBlockAddr + i));
		}
	}

	/**
	 * Subtracts only the positive part: v = 3f takes 3.0 off, v = -2.5f leaves the element as is.
	 */
	@Override
	public void minusPositiveValues(final IVector left, final IVector right) {
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

		final int rghtLen = rght.size();

		lft.checkIndex(0, rghtLen);

		ArrayFloatVector rghtBlock;
		long rghtPosition;
		BufferDoubleVectorBlock lftBlock;
		long lftPosition;

		rghtBlock = rght.getBlock();
		rghtPosition = rght.getPosition();

		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
					rghtPosition = rght.getPositionVolatile())) {
				//nothing
			}
		}

		lftBlock = lft.getBlock();
		lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
					lftPosition = lft.getPositionVolatile())) {
				//nothing
			}
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			lftBlock.addDouble(lftBlockAddr + i, -Math.max(0f, rghtBlock.readFloat(rghtBlockAddr + i)));
		}
	}

	/**
	 * Subtracts the negative part, which adds its magnitude: v = -2.5f gives -min(0, -2.5) = 2.5
	 * added, v = 3f adds 0.
	 */
	@Override
	public void minusNegativeValues(final IVector left, final IVector right) {
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

		final int rghtLen = rght.size();

		lft.checkIndex(0, rghtLen);

		ArrayFloatVector rghtBlock;
		long rghtPosition;
		BufferDoubleVectorBlock lftBlock;
		long lftPosition;

		rghtBlock = rght.getBlock();
		rghtPosition = rght.getPosition();

		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
					rghtPosition = rght.getPositionVolatile())) {
				//nothing
			}
		}

		lftBlock = lft.getBlock();
		lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
					lftPosition = lft.getPositionVolatile())) {
				//nothing
			}
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			lftBlock.addDouble(lftBlockAddr + i, -Math.min(0f, rghtBlock.readFloat(rghtBlockAddr + i)));
		}
	}

	/**
	 * Overwrites instead of accumulating: writeDouble replaces each left element with the widened
	 * float, so 0.1f lands as the double nearest that float, 0.10000000149011612, not as 0.1.
	 */
	@Override
	public void copyFrom(final IVector left, final IVector right) {
		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

		final int rghtLen = rght.size();

		lft.checkIndex(0, rghtLen);

		ArrayFloatVector rghtBlock;
		long rghtPosition;
		BufferDoubleVectorBlock lftBlock;
		long lftPosition;

		rghtBlock = rght.getBlock();
		rghtPosition = rght.getPosition();

		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
					rghtPosition = rght.getPositionVolatile())) {
				//nothing
			}
		}

		lftBlock = lft.getBlock();
		lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
					lftPosition = lft.getPositionVolatile())) {
				//nothing
			}
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			lftBlock.writeDouble(lftBlockAddr + i, rghtBlock.readFloat(rghtBlockAddr + i));
		}
	}

	@Override
	public boolean equals(final IVector left, final IVector right) {
		return false;
	}


	/**
	 * The int, long and float operator forms throw UnsupportedOperationException; applyAsDouble is
	 * the only operator form carried out here.
	 */
	@Override
	public void applyAsInt(final IVector left, final IVector right, final IntBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsLong(final IVector left, final IVector right, final LongBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Combines each left double with the matching right float through operator and writes the
	 * result back into left.
	 */
	@Override
	public void applyAsDouble(final IVector left, final IVector right, final DoubleBinaryOperator operator) {

		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

		final int rghtLen = rght.size();

		lft.checkIndex(0, rghtLen);

		ArrayFloatVector rghtBlock;
		long rghtPosition;
		BufferDoubleVectorBlock lftBlock;
		long lftPosition;

		rghtBlock = rght.getBlock();
		rghtPosition = rght.getPosition();

		// Unlike the arithmetic methods this does not spin: if the plain read fails,
		// slowApplyAsDouble starts over with its own checkIndex and volatile retries, and this
		// call returns at once so no element is applied twice.
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			slowApplyAsDouble(left, right, operator);
			return;
		}

		lftBlock = lft.getBlock();
		lftPosition = lft.getPosition();

		// Same fallback for left; the slow path re-reads right as well, so the right pair obtained
		// above is dropped.
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			slowApplyAsDouble(left, right, operator);
			return;
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
		}
	}

	@Override
	public void applyAsFloat(final IVector left, final IVector right, final FloatBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Gives the same result as applyAsDouble but spins on the volatile getters until each side's
	 * pair validates, so it has no further fallback.
	 */
	protected void slowApplyAsDouble(
			final IVector left,
			final IVector right,
			final DoubleBinaryOperator operator) {

		final IBlockVector<ArrayFloatVector> rght = (IBlockVector<ArrayFloatVector>) right;
		final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

		final int rghtLen = rght.size();

		lft.checkIndex(0, rghtLen);

		ArrayFloatVector rghtBlock;
		long rghtPosition;
		BufferDoubleVectorBlock lftBlock;
		long lftPosition;

		rghtBlock = rght.getBlock();
		rghtPosition = rght.getPosition();

		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
					rghtPosition = rght.getPositionVolatile())) {
				//nothing
			}
		}

		lftBlock = lft.getBlock();
		lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
					lftPosition = lft.getPositionVolatile())) {
				//nothing
			}
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
		}
	}

	/**
	 * Reads the left double at lftBlockAddr + i and the right float at rghtBlockAddr + i, passes
	 * them to operator with left first, and writes the result over the left element. With a
	 * subtracting operator, left 5.0 and right 2f give 3.0. Both apply paths use it for each
	 * element.
	 */
	public static void applyOperation(
			final int i,
			final DoubleBinaryOperator operator,
			final ArrayFloatVector rghtBlock,
			final int rghtBlockAddr,
			final BufferDoubleVectorBlock lftBlock,
			final int lftBlockAddr) {
		lftBlock.writeDouble(
				lftBlockAddr + i,
				operator.applyAsDouble(
						lftBlock.readDouble(lftBlockAddr + i),
						rghtBlock.readFloat(rghtBlockAddr + i)
				));
	}
}
