/*
 * Applies elementwise arithmetic from an int buffer block vector (right) onto an array-backed
 * double block vector (left), converting each int to double. Each working method follows the same
 * sequence. It acquires a fence, casts both arguments, and checks that left can take right's
 * length from offset 0. It then resolves each side's block and position into a valid pair and
 * converts both positions to in-block offsets. Finally it loops over right's length and adds to or
 * overwrites the matching left element, releasing the fence in finally. applyAsDouble attempts one
 * plain read per side and hands off to slowApplyAsDouble when that fails, and both share
 * applyOperation.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.internal.vectors.buffer.impl.BufferIntegerVectorBlock;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayDoubleVector;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Binding applying the int values of a buffer block vector (right) onto an array-backed double block vector (left).
 * <p>
 * Block and position are re-read through their volatile accessors until they form a consistent pair.
 */
public class BufferIntegerToArrayBlockDoubleVectorBinding extends AVectorBinding {

	/**
	 * Adds each right int, widened to double, to the left element at the same index. Only the
	 * first right.size() left elements change. For example, left [1.5, 2.0] and right [3, -4]
	 * become [4.5, -2.0]. An empty right leaves left untouched, but the fence and block resolution
	 * still run.
	 */
	@Override
	public void plus(IVector left, IVector right) {
		// The casts happen inside try, so a ClassCastException still reaches finally; the null
		// check there means a null fence is never released.
		Object fence = acquireFence();
		try {
			IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

			int rghtLen = rght.size();
			// Done before any element is read, because the loop below touches rghtLen left
			// elements starting at left's offset 0.
			lft.checkIndex(0, rghtLen);

			// Right is resolved before left, and the volatile re-read loop runs only when the
			// cheaper plain read gives a pair that fails validateBlock.
			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			ArrayDoubleVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			// Positions are long values and are turned into int offsets inside their blocks;
			// element i of each vector sits at its offset plus i.
			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; i++) {
				// Every int is exactly representable as a double, so the conversion loses nothing.
				lftBlock.addDouble(lftBlockAddr + i, (double) rghtBlock.readInt(rghtBlockAddr + i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the positive right values; a negative right value contributes 0. For example, left
	 * [1, 1] and right [5, -3] become [6, 1].
	 */
	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			ArrayDoubleVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; i++) {
				// Math.max works on ints here, and the int result is then widened to double for
				// addDouble.
				lftBlock.addDouble(lftBlockAddr + i, Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the negative right values; a positive right value contributes 0. For example, left
	 * [1, 1] and right [5, -3] become [1, -2].
	 */
	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			ArrayDoubleVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; i++) {
				lftBlock.addDouble(lftBlockAddr + i, Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts each right value from the matching left element by adding its negation.
	 */
	@Override
	public void minus(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			ArrayDoubleVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; i++) {
				// The widening to long comes before negation because negating Integer.MIN_VALUE as
				// an int gives Integer.MIN_VALUE back. With the long, -2147483648 becomes
				// +2147483648.0 added to left.
				lftBlock.addDouble(lftBlockAddr + i, -(long) rghtBlock.readInt(rghtBlockAddr + i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only the positive right values. For example, right 7 adds -7.0 to left, while
	 * right -2 adds 0.0.
	 */
	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			ArrayDoubleVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; i++) {
				// Math.max(0, x) is never negative, so negating it as an int cannot overflow and
				// needs no long widening.
				lftBlock.addDouble(lftBlockAddr + i, -Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only the negative right values, which raises left. For example, right -3 adds
	 * +3.0, while right 5 adds 0.0.
	 */
	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			ArrayDoubleVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; i++) {
				// Math.min(0, x) can be Integer.MIN_VALUE, so it is widened to long before
				// negation for the same reason as in minus.
				lftBlock.addDouble(lftBlockAddr + i, -(long) Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Overwrites the first right.size() left elements with right's values as doubles; left
	 * elements past that length keep their values.
	 */
	@Override
	public void copyFrom(IVector left, IVector right) {
		Object fence = acquireFence();
		try {
			IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			ArrayDoubleVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; i++) {
				lftBlock.writeDouble(lftBlockAddr + i, (double) rghtBlock.readInt(rghtBlockAddr + i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Returns false for any pair without reading either vector or acquiring a fence.
	 */
	@Override
	public boolean equals(IVector left, IVector right) {
		return false;
	}

	/**
	 * Throws for every call, with a message that names the runtime class.
	 */
	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName()
		);
	}

	/**
	 * Throws for every call, with a message that names the runtime class.
	 */
	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName()
		);
	}

	/**
	 * The operator receives the current left element first and the right int as a double second,
	 * and its result replaces the left element.
	 */
	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		Object fence = acquireFence();
		try {
			IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			// On an inconsistent block/position pair, fall back to the path that waits for a stable one
			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// The slow path acquires its own fence while this method's fence is still held,
				// and it repeats the cast and length check. The return skips the loop, so this
				// outer finally releases only the outer fence.
				this.slowApplyAsDouble(left, right, operator);
				return;
			}

			ArrayDoubleVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			// Nothing has been written when this branch is reached, so restarting in the slow
			// path, which re-resolves right as well, applies each element only once.
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				this.slowApplyAsDouble(left, right, operator);
				return;
			}

			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			for (int i = 0; i < rghtLen; i++) {
				applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Throws for every call, with a message that names the runtime class.
	 */
	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName()
		);
	}

	/**
	 * Same element loop as applyAsDouble, but it waits in volatile re-read loops until both
	 * block/position pairs validate instead of giving up.
	 */
	protected void slowApplyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		Object fence = acquireFence();
		try {
			IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

			int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);

			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			ArrayDoubleVector lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

			// Elements are processed in ascending index order, so an exception from the operator
			// leaves earlier left elements already updated.
			for (int i = 0; i < rghtLen; i++) {
				applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Handles one element: reads left at lftBlockAddr + i and right at rghtBlockAddr + i, applies
	 * the operator, and writes the result back to the same left slot. For example, with (a, b) ->
	 * a * b, left 2.5 and right 4 become 10.0. Callers must pass offsets already resolved from a
	 * validated block and position.
	 */
	public static void applyOperation(int i, DoubleBinaryOperator operator,
			BufferIntegerVectorBlock rghtBlock, int rghtBlockAddr, ArrayDoubleVector lftBlock, int lftBlockAddr) {
		lftBlock.writeDouble(lftBlockAddr + i, operator.applyAsDouble(
				lftBlock.readDouble(lftBlockAddr + i),
				(double) rghtBlock.readInt(rghtBlockAddr + i)));
	}

}
