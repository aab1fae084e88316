/*
 * Applies element-wise arithmetic from an int array vector onto a run of slots in a double array
 * block that a block vector points at. Every operation first checks the left vector's range
 * against the right vector's length. It then obtains a block and position that validateBlock
 * accepts, turns the position into a slot offset with getBlockPosition, and walks the right array
 * once from index 0, updating slot offset+i. The plus and minus variants accumulate through
 * addDouble, copyFrom overwrites through writeDouble, and applyAsDouble does a read-modify-write
 * through applyOperation. Only the double operator form is handled; the int, long and float apply
 * forms throw UnsupportedOperationException.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import static com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector.getBlockPosition;
import static com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector.validateBlock;
import static java.lang.Math.max;
import static java.lang.Math.min;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayDoubleVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayIntegerVector;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Implementation of operations between a block vector of {@link ArrayDoubleVector} and an
 * {@link ArrayIntegerVector}. When the block and position read from the block vector do not
 * match, they are read again with volatile reads until they do.
 *
 * @see ArrayIntegerVector
 */
public class ArrayIntegerToArrayBlockDoubleVectorBinding
		extends AVectorBinding {

	@Override
	public void plus(IVector left, IVector right) {
		// Both casts throw ClassCastException when this binding is given vectors of other kinds.
		// The generic cast on the left is unchecked, so a block vector with another element type
		// fails only where getBlock's result is stored as an ArrayDoubleVector.
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
		final int rghtLen = rght.size();
		// The checked range starts at 0 and spans the right vector's length, which is every index
		// the loop below writes.
		lft.checkIndex(0, rghtLen);
		// Block and position are two separate plain reads, and another thread can change them in
		// between. validateBlock says whether they still belong together; only when they don't
		// does the loop switch to volatile reads, repeating with no limit until a matching pair is
		// seen.
		ArrayDoubleVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!validateBlock(lftBlock, lftPosition));
		}

		final int[] rghtArray = rght.getUnderlying();
		// The offset comes from the validated position, so it indexes the same block object that
		// is written below.
		final int lftBlockAddr = getBlockPosition(lftPosition);
		// With an empty right vector the loop body never runs, but the range check and block
		// lookup above still happen.
		for (int i = 0; i < rghtLen; i++) {
			lftBlock.addDouble(lftBlockAddr + i, rghtArray[i]);
		}
	}

	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayDoubleVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!validateBlock(lftBlock, lftPosition));
		}

		final int[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			// max(0, x) turns negatives into 0: right values [3, -2] add 3 and 0.
			lftBlock.addDouble(lftBlockAddr + i, max(0, rghtArray[i]));
		}
	}

	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayDoubleVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!validateBlock(lftBlock, lftPosition));
		}

		final int[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			// min(0, x) keeps only negatives: for [3, -2] the adds are 0 and -2.
			lftBlock.addDouble(lftBlockAddr + i, min(0, rghtArray[i]));
		}
	}

	@Override
	public void minus(IVector left, IVector right) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayDoubleVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!validateBlock(lftBlock, lftPosition));
		}

		final int[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			// Negation happens in int before the value reaches addDouble, so Integer.MIN_VALUE
			// negates to itself and is added as a negative; every other value is subtracted
			// exactly.
			lftBlock.addDouble(lftBlockAddr + i, -rghtArray[i]);
		}
	}

	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayDoubleVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!validateBlock(lftBlock, lftPosition));
		}

		final int[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			// Only positives are subtracted: [3, -2] adds -3 and 0.
			lftBlock.addDouble(lftBlockAddr + i, -max(0, rghtArray[i]));
		}
	}

	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayDoubleVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!validateBlock(lftBlock, lftPosition));
		}

		final int[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			// Negating the clamped value turns negatives into increments: [3, -2] adds 0 and 2.
			lftBlock.addDouble(lftBlockAddr + i, -min(0, rghtArray[i]));
		}
	}

	@Override
	public void copyFrom(IVector left, IVector right) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayDoubleVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!validateBlock(lftBlock, lftPosition));
		}

		final int[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			// Unlike the add-based methods, this discards the previous contents of slots offset to
			// offset+rghtLen-1; the loop writes no other slots.
			lftBlock.writeDouble(lftBlockAddr + i, rghtArray[i]);
		}
	}

	@Override
	public boolean equals(IVector left, IVector right) {
		return false;
	}

	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayDoubleVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		// Here a mismatched first read does not spin in place. The whole call is handed to
		// slowApplyAsDouble, which keeps the retry loop out of this path.
		if (!validateBlock(lftBlock, lftPosition)) {
			slowApplyAsDouble(left, right, operator);
			return;
		}
		final int[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			applyOperation(i, operator, rghtArray, lftBlock, lftBlockAddr);
		}
	}

	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Repeats the casts, the range check and the plain reads from scratch, since the caller passes
	 * only the vectors, then spins on volatile reads until validateBlock accepts the pair.
	 */
	protected void slowApplyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayDoubleVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!validateBlock(lftBlock, lftPosition)) {
			do {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
			} while (!validateBlock(lftBlock, lftPosition));
		}
		final int[] rghtArray = rght.getUnderlying();
		final int lftBlockAddr = getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			applyOperation(i, operator, rghtArray, lftBlock, lftBlockAddr);
		}
	}

	/**
	 * Reads slot offset+i and passes it as the first operator argument, with the right int widened
	 * exactly to double as the second, then writes the result back to the same slot. For example,
	 * with (a, b) -> a * b, slot value 1.5 and right value 2, it stores 3.0. It does no range
	 * check of its own, so the caller's checkIndex is what bounds i.
	 */
	public static void applyOperation(int i,
									  DoubleBinaryOperator operator,
									  int[] rghtArray,
									  ArrayDoubleVector lftBlock,
									  int lftBlockAddr) {
		lftBlock.writeDouble(
			lftBlockAddr + i,
			operator.applyAsDouble(lftBlock.readDouble(lftBlockAddr + i), rghtArray[i])
		);
	}

}
