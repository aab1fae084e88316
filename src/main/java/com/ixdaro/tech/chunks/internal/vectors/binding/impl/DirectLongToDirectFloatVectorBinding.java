/*
 * Performs element-wise, in-place arithmetic in which a float vector (left) is updated from a long
 * vector (right), reading and writing off-heap memory through UNSAFE. Each operation acquires a
 * fence and casts both vectors to their block types. It checks left against right's size, then
 * reads each vector's block and position, falling back to volatile re-reads until validateBlock
 * accepts the pair. It then walks both vectors with separate cursors, stepping 4 bytes on the
 * float side and 8 bytes on the long side. applyAsFloat tries a single plain read and hands off to
 * slowApplyAsFloat when that read is not valid; equals returns false and the int, long and double
 * operator variants throw.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.internal.vectors.direct.impl.DirectFloatVectorBlock;
import com.ixdaro.tech.chunks.internal.vectors.direct.impl.DirectLongVectorBlock;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Implementation of binary operations between a {@link DirectLongVectorBlock} and a
 * {@link DirectFloatVectorBlock}.
 */
public class DirectLongToDirectFloatVectorBinding extends AVectorBinding {

	/**
	 * Adds each long of right into the float at the same index of left. The long is converted to
	 * float before the addition, so large values lose precision: 16777217L becomes 16777216f,
	 * because float holds 24 significant bits.
	 */
	@Override public void plus(IVector left, IVector right) {
		// The fence is taken before any block or position is read and is released in the finally
		// block only when non-null, so an early exception still releases it.
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
			final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;

			// The loop count comes only from right's size; left elements at index rghtLen and
			// beyond are never touched by the loop.
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// Fast path: the plain reads are used as-is when validateBlock accepts them. Otherwise
			// block and position are re-read together through volatile getters on every spin, so
			// the pair that is finally used was read in the same round; the spin has no timeout.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
					// Loop until valid position and block
				}
			}
			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
					// Loop until valid position and block
				}
			}

			// Shifts are log2 of the element sizes (8 bytes for long, 4 bytes for float)
			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			// getPos results are used directly as raw addresses by the single-argument UNSAFE
			// accessors, so both must point into live memory for the whole loop.
			long lftPos = getPos(lftBlock, lftPosition, 2);
			// The cursors advance at different strides: after 3 elements lftPos has moved 12 bytes
			// and rghtPos 24 bytes from their start.
			for (int i = 0; i < rghtLen; i++) {
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + UNSAFE.getLong(rghtPos));
				lftPos += Float.BYTES;
				rghtPos += Long.BYTES;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the non-negative part of each right value. Math.max resolves to the long overload
	 * here, so with left 1.5, right -3 leaves 1.5 and right 4 gives 5.5.
	 */
	@Override public void plusPositiveValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
			final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
					// Loop until valid position and block
				}
			}
			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
					// Loop until valid position and block
				}
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			long lftPos = getPos(lftBlock, lftPosition, 2);
			for (int i = 0; i < rghtLen; i++) {
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + Math.max(0, UNSAFE.getLong(rghtPos)));
				lftPos += Float.BYTES;
				rghtPos += Long.BYTES;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the non-positive part of each right value. With left 1.5, right 4 leaves 1.5
	 * unchanged and right -3 gives -1.5.
	 */
	@Override public void plusNegativeValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
			final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
					// Loop until valid position and block
				}
			}
			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
					// Loop until valid position and block
				}
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			long lftPos = getPos(lftBlock, lftPosition, 2);
			for (int i = 0; i < rghtLen; i++) {
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + Math.min(0, UNSAFE.getLong(rghtPos)));
				lftPos += Float.BYTES;
				rghtPos += Long.BYTES;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts each right long, converted to float, from the matching left float, using the same
	 * validation and stride pattern as plus.
	 */
	@Override public void minus(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
			final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
					// Loop until valid position and block
				}
			}
			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
					// Loop until valid position and block
				}
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			long lftPos = getPos(lftBlock, lftPosition, 2);
			for (int i = 0; i < rghtLen; i++) {
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - UNSAFE.getLong(rghtPos));
				lftPos += Float.BYTES;
				rghtPos += Long.BYTES;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only positive right values. With left 10, right 3 gives 7 and right -3 leaves 10.
	 */
	@Override public void minusPositiveValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
			final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
					// Loop until valid position and block
				}
			}
			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
					// Loop until valid position and block
				}
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			long lftPos = getPos(lftBlock, lftPosition, 2);
			for (int i = 0; i < rghtLen; i++) {
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - Math.max(0, UNSAFE.getLong(rghtPos)));
				lftPos += Float.BYTES;
				rghtPos += Long.BYTES;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts min(0, value), so only negative right values change left, and they raise it. With
	 * left 10, right -3 gives 13 and right 3 leaves 10.
	 */
	@Override public void minusNegativeValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
			final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
					// Loop until valid position and block
				}
			}
			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
					// Loop until valid position and block
				}
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			long lftPos = getPos(lftBlock, lftPosition, 2);
			for (int i = 0; i < rghtLen; i++) {
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - Math.min(0, UNSAFE.getLong(rghtPos)));
				lftPos += Float.BYTES;
				rghtPos += Long.BYTES;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Overwrites the first rghtLen left elements with the right longs converted to float. The old
	 * left contents are never read.
	 */
	@Override public void copyFrom(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
			final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
					// Loop until valid position and block
				}
			}
			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
					// Loop until valid position and block
				}
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			long lftPos = getPos(lftBlock, lftPosition, 2);

			for (int i = 0; i < rghtLen; i++) {
				UNSAFE.putFloat(lftPos, UNSAFE.getLong(rghtPos));
				lftPos += Float.BYTES;
				rghtPos += Long.BYTES;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Returns false for any pair of arguments without reading either vector.
	 */
	@Override public boolean equals(IVector left, IVector right) {
		return false;
	}

	/**
	 * This overload, like the long and double operator overloads below, always throws;
	 * applyAsFloat is the only operator form that does work here.
	 */
	@Override public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName()
		);
	}

	@Override public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName()
		);
	}

	@Override public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName()
		);
	}

	/**
	 * Unlike the other operations, this one does not spin. A failed plain read of either vector
	 * sends the whole call to slowApplyAsFloat. No element has been written before that point, so
	 * restarting there cannot apply the operator twice to any element.
	 */
	@Override public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
			final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// Volatile method
				slowApplyAsFloat(left, right, operator);
				// Without this return, the loop below would run on a block and position that
				// failed validation.
				return;
			}
			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			// Right has already passed here, but the slow path still re-reads both vectors from
			// scratch.
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				// Volatile method
				slowApplyAsFloat(left, right, operator);
				return;
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			long lftPos = getPos(lftBlock, lftPosition, 2);
			for (int i = 0; i < rghtLen; i++) {
				// The operator receives the current left float first and the right long, converted
				// to float, second; its result replaces the left element.
				applyOperation(operator, rghtPos, lftPos);
				rghtPos += Long.BYTES;
				lftPos += Float.BYTES;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * In case a positions needs to be updated, it forces to position to be re-read.
	 *
	 * @param operator Operator to apply
	 * @param left     Left vector
	 * @param right    Right vector
	 */
	protected void slowApplyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		// Same flow as applyAsFloat but with the spinning volatile re-reads. When reached from
		// applyAsFloat, this fence is acquired while the caller still holds its own, and each is
		// released by its own finally block.
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
			final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;

			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			DirectLongVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
					// Loop until valid position and block
				}
			}
			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
					// Loop until valid position and block
				}
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 3);
			long lftPos = getPos(lftBlock, lftPosition, 2);
			for (int i = 0; i < rghtLen; i++) {
				applyOperation(operator, rghtPos, lftPos);
				rghtPos += Long.BYTES;
				lftPos += Float.BYTES;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Applies the binary operator on two elements of the vectors, using an offset for both of them.
	 *
	 * @param operator Binary operator to use
	 * @param rghtPos  Offset for the right operand
	 * @param lftPos   Offset for the left operand
	 */
	public static void applyOperation(FloatBinaryOperator operator, long rghtPos, long lftPos) {
		// Reads the float at lftPos and the long at rghtPos, widens the long to float for the
		// operator's second argument, and stores the result back at lftPos. No bounds or validity
		// check happens here, so callers must pass addresses already derived from validated
		// blocks.
		UNSAFE.putFloat(
				lftPos,
				operator.applyAsFloat(UNSAFE.getFloat(lftPos),
						UNSAFE.getLong(rghtPos)
				)
		);
	}
}
