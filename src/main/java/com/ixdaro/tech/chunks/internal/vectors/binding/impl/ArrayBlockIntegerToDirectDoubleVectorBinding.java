package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.api.vectors.impl.AVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayIntegerVector;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Adds (and operates) values of an {@link ArrayIntegerVector} to a random access double vector.
 */
public class ArrayBlockIntegerToDirectDoubleVectorBinding extends AVectorBinding {

	/**
	 * Add the values of a {@link IVector} to another {@link IVector}.
	 *
	 * @param left An {@link IVector} to which the values will be added. This vector need to support random access.
	 * @param right A {@link IVector} from which the values will be read.
	 */
	@Override
	public void plus(IVector left, IVector right) {
		// Left is not cast to a block type. It is converted to a random-access vector and
		// addressed by plain indices starting at 0, so only right needs a block offset.
		final IBlockVector<ArrayIntegerVector> rght = ((IBlockVector<ArrayIntegerVector>) right);
		final AVector lft = (AVector) left.toRandomAccessVector();

		final int rghtLen = rght.size();
		// Left must hold at least rghtLen doubles, because every loop below writes indices 0 to
		// rghtLen - 1 of left.
		lft.checkIndex(0, rghtLen);

		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if(!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			// Only right is validated here. Left is reached through AVector reads and writes, so
			// no block and position pair of left is checked in this class.
			while(!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {}
		}

		// The right offset is computed once from the validated position; element i of right is
		// read at that offset plus i.
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		for (int i = 0; i < rghtLen; i++) {
			// Each int converts to double exactly, so the only rounding is in the double addition:
			// 1.5 plus right value 2 gives 3.5.
			lft.writeDouble(i, lft.readDouble(i) + rghtBlock.readInt(rghtBlockAddr + i));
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
		final AVector lft = (AVector) left.toRandomAccessVector();

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if(!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while(!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {}
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		for (int i = 0; i < rghtLen; i++) {
			// Negative right values count as zero: right {-3, 5} added to {1.0, 1.0} gives {1.0,
			// 6.0}.
			lft.writeDouble(i, lft.readDouble(i) + Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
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
		final AVector lft = (AVector) left.toRandomAccessVector();

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if(!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while(!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {}
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		for (int i = 0; i < rghtLen; i++) {
			// Positive right values count as zero: right {-3, 5} added to {1.0, 1.0} gives {-2.0,
			// 1.0}.
			lft.writeDouble(i, lft.readDouble(i) + Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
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
		final AVector lft = (AVector) left.toRandomAccessVector();

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if(!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while(!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {}
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		for (int i = 0; i < rghtLen; i++) {
			// Here subtraction is done directly on the double read from left rather than by adding
			// a negated int.
			lft.writeDouble(i, lft.readDouble(i) - rghtBlock.readInt(rghtBlockAddr + i));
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
		final AVector lft = (AVector) left.toRandomAccessVector();

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if(!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while(!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {}
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		for (int i = 0; i < rghtLen; i++) {
			// Only positive values are subtracted: right {-3, 5} taken from {1.0, 1.0} gives {1.0,
			// -4.0}.
			lft.writeDouble(i, lft.readDouble(i) - Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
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
		final AVector lft = (AVector) left.toRandomAccessVector();

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if(!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while(!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {}
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		for (int i = 0; i < rghtLen; i++) {
			// Subtracting a clamped negative raises left: right {-3, 5} taken from {1.0, 1.0}
			// gives {4.0, 1.0}.
			lft.writeDouble(i, lft.readDouble(i) - Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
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
		final AVector lft = (AVector) left.toRandomAccessVector();

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if(!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while(!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {}
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		for (int i = 0; i < rghtLen; i++) {
			// Overwrites left with the int converted to double. The earlier left values are never
			// read.
			lft.writeDouble(i, rghtBlock.readInt(rghtBlockAddr + i));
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
		// Returns false for any input, including the same vector passed twice.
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
	 * Not supported by this binding.
	 *
	 * @throws UnsupportedOperationException always.
	 */
	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}
	
	/**
	 * Apply a {@link DoubleBinaryOperator} to the values of an A {@link IVector} and the values of another {@link IVector}.
	 *
	 * @param left The first operand.
	 * @param right The second operand.
	 * @param operator The operator which will be with the corresponding value of left and the values of right.
	 */
	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		final IBlockVector<ArrayIntegerVector> rght = ((IBlockVector<ArrayIntegerVector>) right);
		final AVector lft = (AVector) left.toRandomAccessVector();

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		// On a stale right read the whole call is handed to slowApplyAsDouble and this method
		// returns, so the operator runs exactly once per index.
		if(!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			slowApplyAsDouble(left, right, operator);
			return;
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		for (int i = 0; i < rghtLen; i++) {
			// Reaching this loop means the plain read of right was already valid.
			applyOperation(i, operator, rghtBlock, rghtBlockAddr, lft);
		}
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
	 * Same as {@link #applyAsDouble}, but spins on the volatile block and position until the right block is valid.
	 */
	protected void slowApplyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		final IBlockVector<ArrayIntegerVector> rght = ((IBlockVector<ArrayIntegerVector>) right);
		final AVector lft = (AVector) left.toRandomAccessVector();

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		ArrayIntegerVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if(!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			// Block and position are re-read together through the volatile getters until they
			// validate. The spin has no bound.
			while(!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {}
		}

		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		for (int i = 0; i < rghtLen; i++) {
			applyOperation(i, operator, rghtBlock, rghtBlockAddr, lft);
		}
	}
	
	/**
	 * Writes {@code operator(left[i], right[i])} into the left vector at index {@code i}.
	 */
	public static void applyOperation(int i, DoubleBinaryOperator operator, final ArrayIntegerVector rghtBlock,
			final int rghtBlockAddr, IVector lft) {
		// The left double is the first operand and the converted right int the second. For
		// division, left 9.0 and right 2 give 4.5.
		lft.writeDouble(i, operator.applyAsDouble(lft.readDouble(i), rghtBlock.readInt(rghtBlockAddr + i)));
	}
}
