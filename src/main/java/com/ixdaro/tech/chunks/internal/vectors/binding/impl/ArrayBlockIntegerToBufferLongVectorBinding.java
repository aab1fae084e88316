package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.internal.vectors.buffer.impl.BufferLongVectorBlock;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayIntegerVector;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Adds (and operates) values of an {@link ArrayIntegerVector} to a {@link BufferLongVectorBlock}.
 */
public class ArrayBlockIntegerToBufferLongVectorBinding extends AVectorBinding {

	/**
	 * Add the values of a {@link IVector} to another {@link IVector}.
	 *
	 * @param left An {@link IVector} to which the values will be added. This vector need to support random access.
	 * @param right A {@link IVector} from which the values will be read.
	 */
	@Override
	public void plus(IVector left, IVector right) {
		// Both casts assume the caller chose this binding for a block vector over an
		// ArrayIntegerVector (right) and one over a BufferLongVectorBlock (left); any other vector
		// type fails here with a ClassCastException.
		final IBlockVector<ArrayIntegerVector> rght = ((IBlockVector<ArrayIntegerVector>) right);
		final IBlockVector<BufferLongVectorBlock> lft = ((IBlockVector<BufferLongVectorBlock>) left);

		// The right size drives the whole operation: exactly rghtLen slots of left are touched,
		// starting at its first element, and an empty right leaves left unchanged.
		final int rghtLen = rght.size();
		// The left range [0, rghtLen) is checked before any block is read or written, so a size
		// mismatch surfaces before left is partly updated.
		lft.checkIndex(0, rghtLen);

		// A plain read of block and position is tried first; only if that pair does not validate
		// are both re-read through the volatile getters until a matching pair is seen.
		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if(!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			// Block and position are re-read together on every pass so the loop never ends with a
			// block from one read and a position from another. The loop spins with no bound or
			// back-off.
			while(!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {}
		}

		// Left gets the same read-then-spin treatment as right, and only after right is settled,
		// so both pairs are validated before either is used.
		BufferLongVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if(!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while(!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {}
		}

		// Both offsets are computed once from the validated positions; element i of each vector
		// lives at its offset plus i inside its block.
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			// Each int widens to long exactly, so the sum is computed in long. For example, 7 read
			// from right added to a slot holding 10 leaves 17.
			lftBlock.addLong(lftBlockAddr + i, rghtBlock.readInt(rghtBlockAddr + i));
		}
	}

	/**
	 * Add positive values of a {@link IVector} to another {@link IVector}.
	 *
	 * @param left An {@link IVector} to which the values will be added. This vector need to support random access.
	 * @param right A {@link IVector} from which the values will be read.
	 */
	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		final IBlockVector<ArrayIntegerVector> rght = ((IBlockVector<ArrayIntegerVector>) right);
		final IBlockVector<BufferLongVectorBlock> lft = ((IBlockVector<BufferLongVectorBlock>) left);

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if(!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while(!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {}
		}

		BufferLongVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if(!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while(!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {}
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			// Negative inputs are clamped to zero, so they add nothing: right values {-3, 5} add
			// {0, 5}.
			lftBlock.addLong(lftBlockAddr + i, Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
		}
	}

	/**
	 * Add negative values of a {@link IVector} to another {@link IVector}.
	 *
	 * @param left An {@link IVector} to which the values will be added. This vector need to support random access.
	 * @param right A {@link IVector} from which the values will be read.
	 */
	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		final IBlockVector<ArrayIntegerVector> rght = ((IBlockVector<ArrayIntegerVector>) right);
		final IBlockVector<BufferLongVectorBlock> lft = ((IBlockVector<BufferLongVectorBlock>) left);

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if(!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while(!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {}
		}

		BufferLongVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if(!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while(!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {}
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			// Positive inputs are clamped to zero, so only negatives change left: right values
			// {-3, 5} add {-3, 0}.
			lftBlock.addLong(lftBlockAddr + i, Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
		}
	}

	/**
	 * Subtract the values of a {@link IVector} from another {@link IVector}.
	 *
	 * @param left An {@link IVector} from which the values will be subtracted. This vector need to support random
	 * 	access.
	 * @param right A {@link IVector} whose values will be subtracted.
	 */
	@Override
	public void minus(IVector left, IVector right) {
		final IBlockVector<ArrayIntegerVector> rght = ((IBlockVector<ArrayIntegerVector>) right);
		final IBlockVector<BufferLongVectorBlock> lft = ((IBlockVector<BufferLongVectorBlock>) left);

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if(!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while(!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {}
		}

		BufferLongVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if(!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while(!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {}
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			// The value is negated and then added, so subtraction goes through addLong with no
			// separate subtract call.
			lftBlock.addLong(lftBlockAddr + i, -rghtBlock.readInt(rghtBlockAddr + i));
		}
	}

	/**
	 * Subtract positive values of a {@link IVector} from another {@link IVector}.
	 *
	 * @param left An {@link IVector} from which the values will be subtracted. This vector need to support random
	 * 	access.
	 * @param right A {@link IVector} whose values will be subtracted.
	 */
	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		final IBlockVector<ArrayIntegerVector> rght = ((IBlockVector<ArrayIntegerVector>) right);
		final IBlockVector<BufferLongVectorBlock> lft = ((IBlockVector<BufferLongVectorBlock>) left);

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if(!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while(!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {}
		}

		BufferLongVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if(!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while(!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {}
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			// Only positive values are subtracted: right values {-3, 5} change left by {0, -5}.
			lftBlock.addLong(lftBlockAddr + i, -Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
		}
	}

	/**
	 * Subtract negative values of a {@link IVector} from another {@link IVector}.
	 *
	 * @param left An {@link IVector} from which the values will be subtracted. This vector need to support random
	 * 	access.
	 * @param right A {@link IVector} whose values will be subtracted.
	 */
	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		final IBlockVector<ArrayIntegerVector> rght = ((IBlockVector<ArrayIntegerVector>) right);
		final IBlockVector<BufferLongVectorBlock> lft = ((IBlockVector<BufferLongVectorBlock>) left);

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if(!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while(!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {}
		}

		BufferLongVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if(!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while(!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {}
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			// Negating the clamped negative turns the subtraction into an addition: right values
			// {-3, 5} change left by {+3, 0}.
			lftBlock.addLong(lftBlockAddr + i, -Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
		}
	}

	/**
	 * Copy the value of a {@link IVector} int another {@link IVector}.
	 *
	 * @param left An {@link IVector} to which the values will be copied. This vector need to support random access.
	 * @param right A {@link IVector} for which the values will be copied.
	 */
	@Override
	public void copyFrom(IVector left, IVector right) {
		final IBlockVector<ArrayIntegerVector> rght = ((IBlockVector<ArrayIntegerVector>) right);
		final IBlockVector<BufferLongVectorBlock> lft = ((IBlockVector<BufferLongVectorBlock>) left);

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if(!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while(!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {}
		}

		BufferLongVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if(!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while(!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {}
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			// writeLong overwrites the left slot instead of accumulating into it, which is the
			// only difference from plus.
			lftBlock.writeLong(lftBlockAddr + i, rghtBlock.readInt(rghtBlockAddr + i));
		}
	}

	/**
	 * Equality test between the two vectors; this binding does not compare values.
	 *
	 * @param left The first {@link IVector}.
	 * @param right The second {@link IVector}.
	 * @return always {@code false}.
	 */
	@Override
	public boolean equals(IVector left, IVector right) {
		// Returns false whatever the contents, including when both arguments are the same vector.
		return false;
	}

	/**
	 * Not supported by this binding.
	 *
	 * @throws UnsupportedOperationException always.
	 */
	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Apply a {@link LongBinaryOperator} to the values of an {@link IVector} and the values of another {@link IVector}.
	 *
	 * @param left An {@link IVector} to on which the values on which the operator is applied. This vector need to
	 * 	support random access.
	 * @param right A {@link IVector} whose values on which the operator is applied with the other {@link IVector}.
	 * @param operator The operator which will be applied between two values of left and the values of right.
	 */
	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		final IBlockVector<ArrayIntegerVector> rght = ((IBlockVector<ArrayIntegerVector>) right);
		final IBlockVector<BufferLongVectorBlock> lft = ((IBlockVector<BufferLongVectorBlock>) left);

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		// Unlike the arithmetic methods, this fast path does not spin inline. On a stale read it
		// hands the whole call to slowApplyAsLong and returns, so the operator is never applied
		// twice to any index.
		if(!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			slowApplyAsLong(left, right, operator);
			return;
		}

		BufferLongVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		// When right is valid but left is not, the slow path re-reads right from scratch as well,
		// so the pair used there is always read afresh.
		if(!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			slowApplyAsLong(left, right, operator);
			return;
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			// The loop runs only after both blocks have been validated by plain reads.
			applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
		}
	}
	
	/**
	 * Not supported by this binding.
	 *
	 * @throws UnsupportedOperationException always.
	 */
	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Not supported by this binding.
	 *
	 * @throws UnsupportedOperationException always.
	 */
	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Same as {@link #applyAsLong}, but spins on the volatile block and position until both blocks are valid.
	 */
	protected void slowApplyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		final IBlockVector<ArrayIntegerVector> rght = ((IBlockVector<ArrayIntegerVector>) right);
		final IBlockVector<BufferLongVectorBlock> lft = ((IBlockVector<BufferLongVectorBlock>) left);

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if(!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while(!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {}
		}

		BufferLongVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if(!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while(!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {}
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

		for (int i = 0; i < rghtLen; i++) {
			applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
		}
	}
	
	/**
	 * Writes {@code operator(left[i], right[i])} into the left block at index {@code i}.
	 */
	public static void applyOperation(int i, LongBinaryOperator operator, final ArrayIntegerVector rghtBlock,
			final int rghtBlockAddr, final BufferLongVectorBlock lftBlock, final int lftBlockAddr) {
		// The current left value is the operator's first argument and the widened right int its
		// second. With a subtracting operator, left 10 and right 3 give 7, not -7.
		lftBlock.writeLong(lftBlockAddr + i, operator.applyAsLong(lftBlock.readLong(lftBlockAddr + i), rghtBlock.readInt(rghtBlockAddr + i)));
	}
}
