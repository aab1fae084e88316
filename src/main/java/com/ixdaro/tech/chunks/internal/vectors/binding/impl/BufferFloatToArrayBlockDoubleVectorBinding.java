/*
 * Applies element-wise arithmetic from a vector stored in float buffer blocks into a vector stored
 * in double array blocks, always writing into the left vector. Each operation follows the same
 * path: take a fence from the base binding, cast both vectors to block vectors, resolve a block
 * and position for each side, then loop over the right vector's elements at their in-block
 * offsets. The fence is released in a finally block, and only when it is non-null. The addition
 * and subtraction variants add a possibly clamped or negated float to the existing double, while
 * copyFrom and the operator-based methods overwrite the double.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.internal.vectors.buffer.impl.BufferFloatVectorBlock;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayDoubleVector;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Pairs a right vector backed by BufferFloatVectorBlock with a left vector backed by
 * ArrayDoubleVector; the unchecked casts in every method throw ClassCastException if other vector
 * kinds are passed.
 */
public class BufferFloatToArrayBlockDoubleVectorBinding extends AVectorBinding {

	/**
	 * Adds each right float to the matching left double. For example, right [1.5f, -2f] and left
	 * [10, 10] give left [11.5, 8].
	 */
	@Override
	public void plus(IVector left, IVector right) {
		// The fence is held for the whole read-and-write loop, and the finally block below
		// releases it even if checkIndex or a cast throws.
		final Object fence = acquireFence();
		try {
	    final IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector) right;
	    final IBlockVector<ArrayDoubleVector> lft = (IBlockVector) left;
	    // The right vector's size sets the element count, so a longer left vector keeps its
	    // elements past this count unchanged. An empty right vector writes nothing but still takes
	    // and releases the fence.
	    final int rghtLen = rght.size();
	    // Checks the left vector against the right length before any block is read or written.
	    lft.checkIndex(0, rghtLen);
	    BufferFloatVectorBlock rghtBlock = rght.getBlock();
	    long rghtPosition = rght.getPosition();
	    // The plain reads are tried first. If the block and position fail validation together,
	    // they are re-read through the volatile getters until a matching pair validates. Block and
	    // position are always read and checked as a pair, so an offset is never used with another
	    // block.
	    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
	    	while (true) {
	    		rghtBlock = rght.getBlockVolatile();
	    		rghtPosition = rght.getPositionVolatile();
	    		if (ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
	    			break;
	    		}
	    	}
	    }
	    // The left side is resolved separately with the same retry pattern, so its block and
	    // position may come from a different moment than the right side's.
	    ArrayDoubleVector lftBlock = lft.getBlock();
	    long lftPosition = lft.getPosition();
	    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
	    	while (true) {
	    		lftBlock = lft.getBlockVolatile();
	    		lftPosition = lft.getPositionVolatile();
	    		if (ABlockVector.validateBlock(lftBlock, lftPosition)) {
	    			break;
	    		}
	    	}
	    }
		// Narrows each long position to the int offset used for element addressing inside its
		// block.
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			// Widening float to double is exact, so the only rounding comes from the double
			// addition itself.
			lftBlock.addDouble(lftBlockAddr + i, rghtBlock.readFloat(rghtBlockAddr + i));
		}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the positive part of each right value. Math.max(0, f) compares as floats, so with
	 * right [1.5f, -2f] and left [10, 10] the left becomes [11.5, 10]. A -0.0f becomes +0.0, and a
	 * NaN passes through and makes the sum NaN.
	 */
	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
		final IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector) right;
		final IBlockVector<ArrayDoubleVector> lft = (IBlockVector) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		BufferFloatVectorBlock rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (true) {
				rghtBlock = rght.getBlockVolatile();
				rghtPosition = rght.getPositionVolatile();
				if (ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
					break;
				}
			}
		}
		ArrayDoubleVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (true) {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
				if (ABlockVector.validateBlock(lftBlock, lftPosition)) {
					break;
				}
			}
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			lftBlock.addDouble(lftBlockAddr + i, Math.max(0, rghtBlock.readFloat(rghtBlockAddr + i)));
		}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the negative part of each right value through Math.min(0, f). With right [1.5f,
	 * -2f] and left [10, 10] the left becomes [10, 8].
	 */
	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
		final IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector) right;
		final IBlockVector<ArrayDoubleVector> lft = (IBlockVector) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		BufferFloatVectorBlock rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (true) {
				rghtBlock = rght.getBlockVolatile();
				rghtPosition = rght.getPositionVolatile();
				if (ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
					break;
				}
			}
		}
		ArrayDoubleVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (true) {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
				if (ABlockVector.validateBlock(lftBlock, lftPosition)) {
					break;
				}
			}
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			lftBlock.addDouble(lftBlockAddr + i, Math.min(0, rghtBlock.readFloat(rghtBlockAddr + i)));
		}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts by adding the negated float, so right [1.5f, -2f] and left [10, 10] give left
	 * [8.5, 12].
	 */
	@Override
	public void minus(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
		final IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector) right;
		final IBlockVector<ArrayDoubleVector> lft = (IBlockVector) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		BufferFloatVectorBlock rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (true) {
				rghtBlock = rght.getBlockVolatile();
				rghtPosition = rght.getPositionVolatile();
				if (ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
					break;
				}
			}
		}
		ArrayDoubleVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (true) {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
				if (ABlockVector.validateBlock(lftBlock, lftPosition)) {
					break;
				}
			}
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			lftBlock.addDouble(lftBlockAddr + i, -rghtBlock.readFloat(rghtBlockAddr + i));
		}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only the positive part. With right [1.5f, -2f] and left [10, 10], the terms
	 * -max(0, 1.5) = -1.5 and -max(0, -2) = -0 leave left [8.5, 10].
	 */
	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
		final IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector) right;
		final IBlockVector<ArrayDoubleVector> lft = (IBlockVector) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		BufferFloatVectorBlock rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (true) {
				rghtBlock = rght.getBlockVolatile();
				rghtPosition = rght.getPositionVolatile();
				if (ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
					break;
				}
			}
		}
		ArrayDoubleVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (true) {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
				if (ABlockVector.validateBlock(lftBlock, lftPosition)) {
					break;
				}
			}
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			lftBlock.addDouble(lftBlockAddr + i, -Math.max(0, rghtBlock.readFloat(rghtBlockAddr + i)));
		}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only the negative part, which raises the left value. With right [1.5f, -2f] and
	 * left [10, 10], -min(0, -2) = 2 gives left [10, 12].
	 */
	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
		final IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector) right;
		final IBlockVector<ArrayDoubleVector> lft = (IBlockVector) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		BufferFloatVectorBlock rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (true) {
				rghtBlock = rght.getBlockVolatile();
				rghtPosition = rght.getPositionVolatile();
				if (ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
					break;
				}
			}
		}
		ArrayDoubleVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (true) {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
				if (ABlockVector.validateBlock(lftBlock, lftPosition)) {
					break;
				}
			}
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			lftBlock.addDouble(lftBlockAddr + i, -Math.min(0, rghtBlock.readFloat(rghtBlockAddr + i)));
		}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Overwrites the first rghtLen left elements with the widened right floats, ignoring what the
	 * left held before.
	 */
	@Override
	public void copyFrom(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
		final IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector) right;
		final IBlockVector<ArrayDoubleVector> lft = (IBlockVector) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		BufferFloatVectorBlock rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (true) {
				rghtBlock = rght.getBlockVolatile();
				rghtPosition = rght.getPositionVolatile();
				if (ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
					break;
				}
			}
		}
		ArrayDoubleVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (true) {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
				if (ABlockVector.validateBlock(lftBlock, lftPosition)) {
					break;
				}
			}
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			lftBlock.writeDouble(lftBlockAddr + i, rghtBlock.readFloat(rghtBlockAddr + i));
		}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public boolean equals(IVector left, IVector right) {
		return false;
	}

	/**
	 * The int, long and float operator forms are not supported here. Each one throws
	 * UnsupportedOperationException, and only the double form runs.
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
	 * Uses the plain block and position reads as a fast path. Unlike the other operations, it does
	 * not retry inline when validation fails and instead hands the whole operation to
	 * slowApplyAsDouble.
	 */
	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		final Object fence = acquireFence();
		try {
	    final IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector) right;
	    final IBlockVector<ArrayDoubleVector> lft = (IBlockVector) left;
	    final int rghtLen = rght.size();
	    lft.checkIndex(0, rghtLen);
	    BufferFloatVectorBlock rghtBlock = rght.getBlock();
	    long rghtPosition = rght.getPosition();
	    // Falls back when the plain right read fails validation. The return still runs the finally
	    // block, so the outer fence is released after the slow path has taken and released its
	    // own.
	    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
	    	slowApplyAsDouble(left, right, operator);
	    	return;
	    }
	    ArrayDoubleVector lftBlock = lft.getBlock();
	    long lftPosition = lft.getPosition();
	    // Falls back when the plain left read fails validation. No element has been written yet,
	    // so the slow path can restart from the beginning without applying any element twice.
	    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
	    	slowApplyAsDouble(left, right, operator);
	    	return;
	    }
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		// The operator receives the current left double as its first argument and the widened
		// right float as its second. The left element is then replaced with the result.
		for (int i = 0; i < rghtLen; i++) {
			applyOperation(
						i,
						operator,
						rghtBlock,
						rghtBlockAddr,
						lftBlock,
						lftBlockAddr);
		}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Repeats the full operation under its own fence, this time waiting in the volatile retry
	 * loops until both sides validate. It is reached only from the fast path after a failed plain
	 * read.
	 */
	protected void slowApplyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		final Object fence = acquireFence();
		try {
		final IBlockVector<BufferFloatVectorBlock> rght = (IBlockVector) right;
		final IBlockVector<ArrayDoubleVector> lft = (IBlockVector) left;
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);
		BufferFloatVectorBlock rghtBlock = rght.getBlock();
		long rghtPosition = rght.getPosition();
		if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
			while (true) {
				rghtBlock = rght.getBlockVolatile();
				rghtPosition = rght.getPositionVolatile();
				if (ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
					break;
				}
			}
		}
		ArrayDoubleVector lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (true) {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
				if (ABlockVector.validateBlock(lftBlock, lftPosition)) {
					break;
				}
			}
		}
		final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
		final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
		for (int i = 0; i < rghtLen; i++) {
			applyOperation(
						i,
						operator,
						rghtBlock,
						rghtBlockAddr,
						lftBlock,
						lftBlockAddr);
		}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Applies the operator to one element pair at index i, offset from each block's base address.
	 * For example, with a multiplying operator, a left value of 3.0 and a right value of 2.5f, the
	 * left element becomes 7.5. The method is static and takes already-resolved blocks and
	 * offsets, so the fast and slow paths share it without touching any fence.
	 */
	public static void applyOperation(
			final int i,
			final DoubleBinaryOperator operator,
			final BufferFloatVectorBlock rghtBlock,
			final int rghtBlockAddr,
			final ArrayDoubleVector lftBlock,
			final int lftBlockAddr) {
		//Write the data in the left vector block
		lftBlock.writeDouble(lftBlockAddr + i,
				//With the operation result between the left vector block data
				operator.applyAsDouble(
						lftBlock.readDouble(lftBlockAddr + i),
						//And the right vector block data
						rghtBlock.readFloat(rghtBlockAddr + i)));
	}
}
