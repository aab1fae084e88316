/*
 * Combines a block-backed vector of longs (the right operand) into a vector of floats (the left
 * operand) element by element, mutating only left. Every operation casts right to an IBlockVector
 * of ArrayLongVector and left to a random-access AVector. It checks left's range against right's
 * size and obtains a block and position pair that ABlockVector.validateBlock accepts. It then
 * reads right's longs from the block offset given by ABlockVector.getBlockPosition. Of the generic
 * operator forms, only the float one, applyAsFloat, is implemented.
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
 * {@link AVectorBinding} between a block of {@link ArrayLongVector} to a direct float vector. Optimized for Long values.
 */
public class ArrayBlockLongToDirectFloatVectorBinding extends AVectorBinding {

	/**
	 * For each i below right's size, left[i] becomes left[i] plus right's long at the block offset
	 * plus i. The arithmetic is done in float: a float plus a long promotes to float. For example,
	 * left 1.5f and right -3 give -1.5f.
	 */
	@Override
	public void plus(IVector left, IVector right) {
		final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
		final AVector lft = (AVector)left.toRandomAccessVector();
		final int rghtLen = rght.size();
		// Checks left's range from 0 against right's length before touching any element; a right
		// of size 0 leaves left unchanged.
		lft.checkIndex(0, rghtLen);
		ArrayLongVector rghtBlock = rght.getBlock();
		// Reads block and position as a pair. If validateBlock rejects it, the loop below re-reads
		// both through the volatile getters until they pass, with no limit on attempts.
		long rghtPosition = rght.getPosition();
		if(!ABlockVector.validateBlock(rghtBlock, rghtPosition)){
			while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile()));
		}		
		// Element i of right is at this block offset plus i.
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);	
		// A long converted to float is exact only for magnitudes up to 2^24, so 16777217 is read
		// as 16777216f. Results are rounded to float precision as well.
		for(int i = 0; i < rghtLen; ++i) {
			// write to left : left + right
			lft.writeFloat(i, lft.readFloat(i) + rghtBlock.readLong(rghtBlockAddr + i));
		}
	}
	
	/**
	 * Adds max(0, right), so negative right values add nothing: left 1.5f and right -3 leave 1.5f,
	 * while right 4 gives 5.5f.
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
			lft.writeFloat(i, lft.readFloat(i) + Math.max(0L, rghtBlock.readLong(rghtBlockAddr + i)));
		}
	}

	/**
	 * Adds min(0, right), so positive right values add nothing: left 1.5f and right 4 leave 1.5f,
	 * while right -3 gives -1.5f.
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
			lft.writeFloat(i, lft.readFloat(i) + Math.min(0L, rghtBlock.readLong(rghtBlockAddr + i)));
		}
	}


	/**
	 * Subtracts each right element from the matching left element, using the same setup as plus.
	 */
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
			lft.writeFloat(i, lft.readFloat(i) - rghtBlock.readLong(rghtBlockAddr + i));
		}
	}
	
	/**
	 * Subtracts max(0, right): left 1.5f and right 4 give -2.5f, while right -3 leaves 1.5f.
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
			lft.writeFloat(i, lft.readFloat(i) - Math.max(0L, rghtBlock.readLong(rghtBlockAddr + i)));
		}
	}

	/**
	 * Subtracts min(0, right), adding back the magnitude of negatives: left 1.5f and right -3 give
	 * 4.5f.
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
			lft.writeFloat(i, lft.readFloat(i) - Math.min(0L, rghtBlock.readLong(rghtBlockAddr + i)));
		}
	}


	/**
	 * Overwrites left positions 0 to size-1 with right's longs converted to float, without reading
	 * left; positions of left past right's size are left as they were.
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
			lft.writeFloat(i, rghtBlock.readLong(rghtBlockAddr + i));
		}
	}

	@Override
	public boolean equals(IVector left, IVector right) {
		// always reports the vectors as different
		return false;
	}

	/**
	 * The int, long and double operator forms throw UnsupportedOperationException naming the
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

	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Stores operator(left[i], right[i]) into left[i]. A rejected first read of block and position
	 * is not retried here; it is delegated to slowApplyAsFloat.
	 */
	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
		final AVector lft = (AVector)left.toRandomAccessVector();
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		ArrayLongVector rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if(!ABlockVector.validateBlock(rghtBlock, rghtPosition)){
			// The slow path repeats the whole setup, index check included. Returning afterwards
			// keeps the loop below from using the rejected block.
			slowApplyAsFloat(left, right, operator);
			return;
		}		
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);		
		for(int i = 0; i < rghtLen; ++i) {
			applyOperation(i, operator, rghtBlock, rghtBlockAddr, lft);
		}
	}
	
	/**
	 * Reached only from applyAsFloat after a rejected read, this spins on the volatile getters
	 * until validateBlock accepts a pair, then runs the same loop.
	 */
	protected void slowApplyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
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
	 * Reads left[i] as a float and right's long at rghtBlockAddr + i, with left as the first
	 * operand. With operator (a, b) -> a - b, left 5f and right 2 give 3f.
	 */
	public static void applyOperation(int i, final FloatBinaryOperator operator, ArrayLongVector rghtBlock, int rghtBlockAddr, final IVector lft) {
		lft.writeFloat(i, operator.applyAsFloat(lft.readFloat(i), rghtBlock.readLong(rghtBlockAddr + i)));
	}

}
