/*
 * Combines a block-backed vector of longs (the right operand) into a vector of doubles (the left
 * operand) element by element, writing each result back into left. Every operation casts right to
 * an IBlockVector of ArrayLongVector and left to a random-access AVector. It checks left's index
 * range against right's size and obtains a block and position pair that ABlockVector.validateBlock
 * accepts. It then walks the block from the offset given by ABlockVector.getBlockPosition. Right's
 * block is only read. Of the generic operator forms, only the double one is implemented.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.api.vectors.impl.AVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayLongVector;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 *
 * {@link AVectorBinding} between a block of {@link ArrayLongVector} to a direct double vector. Optimized for Long values.
 */
public class ArrayBlockLongToDirectDoubleVectorBinding extends AVectorBinding {

	/**
	 * Adds right into left in place: for each i below right's size, left[i] becomes left[i] plus
	 * the long at the block offset plus i. For example, left 1.5 and right -3 give -1.5. The
	 * element-wise methods below repeat this same setup and differ only in the loop body.
	 */
	@Override
	public void plus(IVector left, IVector right) {
		final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
		final AVector lft = (AVector)left.toRandomAccessVector();
		final int rghtLen = rght.size();
		// Checks left's range from 0 against right's length before any read or write; a right of
		// size 0 leaves the loop empty and left unchanged.
		lft.checkIndex(0, rghtLen);
		ArrayLongVector rghtBlock = rght.getBlock();
		// Block and position are read as a pair. If validateBlock rejects the pair, the loop below
		// re-reads both through their volatile getters until a pair passes, with no limit on
		// attempts.
		long rghtPosition = rght.getPosition();
		if(!ABlockVector.validateBlock(rghtBlock, rghtPosition)){
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
		}		
		// Turns the long position into the int offset of right's first element inside the block,
		// so element i of right is at rghtBlockAddr + i.
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);	
		// Numeric promotion widens each long to double, which is exact only for magnitudes up to
		// 2^53; larger values may be rounded.
		for(int i = 0; i < rghtLen; ++i) {
			// write to left : left + right
			lft.writeDouble(i, lft.readDouble(i) + rghtBlock.readLong(rghtBlockAddr + i));
		}
	}
	
	/**
	 * Adds only the non-negative part of each right element, because max(0, right) turns negatives
	 * into 0. With left 1.5, right -3 leaves 1.5 and right 4 gives 5.5.
	 */
	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
		final AVector lft = (AVector)left.toRandomAccessVector();
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if(!ABlockVector.validateBlock(rghtBlock, rghtPosition)){
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
		}		
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);	
		for(int i = 0; i < rghtLen; ++i) {
			// write to left : left + max(0, right)
			lft.writeDouble(i, lft.readDouble(i) + Math.max(0L, rghtBlock.readLong(rghtBlockAddr + i)));
		}
	}

	/**
	 * Adds only the non-positive part, because min(0, right) turns positives into 0. With left
	 * 1.5, right 4 leaves 1.5 and right -3 gives -1.5.
	 */
	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
		final AVector lft = (AVector)left.toRandomAccessVector();
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if(!ABlockVector.validateBlock(rghtBlock, rghtPosition)){
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
		}		
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);	
		for(int i = 0; i < rghtLen; ++i) {
			// write to left : left + min(0, right)
			lft.writeDouble(i, lft.readDouble(i) + Math.min(0L, rghtBlock.readLong(rghtBlockAddr + i)));
		}
	}


	@Override
	public void minus(IVector left, IVector right) {
		final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
		final AVector lft = (AVector)left.toRandomAccessVector();
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if(!ABlockVector.validateBlock(rghtBlock, rghtPosition)){
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
		}		
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);	
		for(int i = 0; i < rghtLen; ++i) {
			// write to left : left - right
			lft.writeDouble(i, lft.readDouble(i) - rghtBlock.readLong(rghtBlockAddr + i));
		}
	}
	
	/**
	 * Subtracts max(0, right), so negative right values have no effect: left 1.5 and right 4 give
	 * -2.5.
	 */
	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
		final AVector lft = (AVector)left.toRandomAccessVector();
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if(!ABlockVector.validateBlock(rghtBlock, rghtPosition)){
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
		}		
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);	
		for(int i = 0; i < rghtLen; ++i) {
			// write to left : left - max(0, right)
			lft.writeDouble(i, lft.readDouble(i) - Math.max(0L, rghtBlock.readLong(rghtBlockAddr + i)));
		}
	}

	/**
	 * Subtracts min(0, right), which adds back the magnitude of negatives: left 1.5 and right -3
	 * give 4.5, while right 4 leaves 1.5.
	 */
	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
		final AVector lft = (AVector)left.toRandomAccessVector();
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if(!ABlockVector.validateBlock(rghtBlock, rghtPosition)){
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
		}		
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);	
		for(int i = 0; i < rghtLen; ++i) {
			// write to left : left - min(0, right)
			lft.writeDouble(i, lft.readDouble(i) - Math.min(0L, rghtBlock.readLong(rghtBlockAddr + i)));
		}
	}


	/**
	 * Overwrites left positions 0 to size-1 with right's longs widened to double, without reading
	 * left; positions of left past right's size keep their values.
	 */
	@Override
	public void copyFrom(IVector left, IVector right) {
		final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
		final AVector lft = (AVector)left.toRandomAccessVector();
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if(!ABlockVector.validateBlock(rghtBlock, rghtPosition)){
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
		}		
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);	
		for(int i = 0; i < rghtLen; ++i) {
			// write to left : left = right
			lft.writeDouble(i, rghtBlock.readLong(rghtBlockAddr + i));
		}
	}

	@Override
	public boolean equals(IVector left, IVector right) {
		// always reports the vectors as different
		return false;
	}

	/**
	 * The int, long and float operator forms throw UnsupportedOperationException naming the
	 * runtime class.
	 */
	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Stores operator(left[i], right[i]) into left[i]. Unlike the methods above, a rejected first
	 * read of block and position is not retried here; it is handed to slowApplyAsDouble.
	 */
	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
		final AVector lft = (AVector)left.toRandomAccessVector();
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if(!ABlockVector.validateBlock(rghtBlock, rghtPosition)){
			// The slow path redoes the whole setup, size and index check included. Returning
			// afterwards keeps the loop below from running on the rejected block.
			slowApplyAsDouble(left, right, operator);
			return;
		}		
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);	
		for(int i = 0; i < rghtLen; ++i) {
			applyOperation(i, operator, rghtBlock, rghtBlockAddr, lft);
		}
	}
	
	/**
	 * Reached after a rejected first read, this spins on the volatile getters until validateBlock
	 * accepts a pair, then runs the same loop as applyAsDouble.
	 */
	protected void slowApplyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
		final AVector lft = (AVector)left.toRandomAccessVector();
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if(!ABlockVector.validateBlock(rghtBlock, rghtPosition)){
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
		}		
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);	
		for(int i = 0; i < rghtLen; ++i) {
			applyOperation(i, operator, rghtBlock, rghtBlockAddr, lft);
		}
	}

	/**
	 * Reads left[i] and right's long at rghtBlockAddr + i, and passes left as the first operand.
	 * With operator (a, b) -> a * b, left 2.0 and right 3 give 6.0.
	 */
	public static void applyOperation(int i, final DoubleBinaryOperator operator, ArrayLongVector rghtBlock, int rghtBlockAddr, final IVector lft) {
		lft.writeDouble(i, operator.applyAsDouble(lft.readDouble(i), rghtBlock.readLong(rghtBlockAddr + i)));
	}

	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

}
