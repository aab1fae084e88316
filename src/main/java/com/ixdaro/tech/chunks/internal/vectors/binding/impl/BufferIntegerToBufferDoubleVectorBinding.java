/*
 * Combines, element by element, a right vector whose block stores int values into a left vector
 * whose block stores double values, and the implemented operations write only into the left block.
 * Each operation takes a fence from acquireFence, casts both vectors, checks the left vector's
 * range against the right vector's size, gets each vector's block and position until
 * ABlockVector.validateBlock accepts the pair, turns each position into an offset inside the
 * block, then loops over the right vector's length. The fence is released in a finally block, but
 * only when it is non-null. Operators over double values go through applyOperation.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.internal.vectors.buffer.impl.BufferDoubleVectorBlock;
import com.ixdaro.tech.chunks.internal.vectors.buffer.impl.BufferIntegerVectorBlock;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Vector binding from a {@link BufferIntegerVectorBlock} vector to a {@link BufferDoubleVectorBlock} vector
 *
 */
public class BufferIntegerToBufferDoubleVectorBinding extends AVectorBinding {

	/**
	 * Adds each int of the right vector, widened to double, to the matching double of the left
	 * vector. For example, left 1.5 and right 2 leave 3.5 in the left slot. Left elements past the
	 * right vector's length are not touched.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void plus(IVector left, IVector right) {
		// The fence is held across the whole read-and-write sequence, block lookup included. It is
		// released in the finally block even when a cast, the range check or a block access
		// throws.
		final Object fence = acquireFence();
		try {
			// The casts are unchecked. A vector that is not an IBlockVector fails here with
			// ClassCastException. Because of erasure, a block of the wrong kind fails later, when
			// the result of getBlock is assigned to the typed local.
			final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
			// The loop count comes from the right vector alone. The range check on the left vector
			// uses that same count and runs before any block is read or written.
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
            long                     rghtPosition = rght.getPosition();
            // The plain getBlock and getPosition reads are tried first. Only when validateBlock
            // rejects that pair does the code switch to the volatile getters, re-reading both
            // together until a pair is accepted. Block and position therefore always come from the
            // same accepted reading, and the retry loop has no limit.
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                do {
                    rghtBlock = rght.getBlockVolatile();
                    rghtPosition = rght.getPositionVolatile();
                } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
            }
			// The left vector goes through the same read-then-validate sequence on its own, after
			// the right block and position are already fixed.
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
            long                    lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                do {
                    lftBlock = lft.getBlockVolatile();
                    lftPosition = lft.getPositionVolatile();
                } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
            }
			// getBlockPosition turns each long vector position into an int base offset inside its
			// block. Element i then sits at base plus i in both blocks, so elements are addressed
			// one after another from each base.
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			// addDouble adds into the existing left value instead of replacing it. That is what
			// sets the plus and minus methods apart from copyFrom, which uses writeDouble.
			for (int i = 0; i < rghtLen; i++) {
				lftBlock.addDouble(lftBlockAddr + i, rghtBlock.readInt(rghtBlockAddr + i));
			}
		} finally {
			// A null fence is skipped; only a non-null fence is passed to releaseFence.
			if(fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the positive part of each right element. Math.max(0, v) turns -3 into 0 and leaves
	 * 5 as 5, so negative ints add nothing to the left vector.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
            long                     rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                do {
                    rghtBlock = rght.getBlockVolatile();
                    rghtPosition = rght.getPositionVolatile();
                } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
            }
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
            long                    lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                do {
                    lftBlock = lft.getBlockVolatile();
                    lftPosition = lft.getPositionVolatile();
                } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
            }
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				lftBlock.addDouble(lftBlockAddr + i, Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
			}
		} finally {
			if(fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the negative part of each right element. Math.min(0, v) keeps -4 as -4 and turns 5
	 * into 0, so each left value can only stay the same or decrease.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
            long                     rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                do {
                    rghtBlock = rght.getBlockVolatile();
                    rghtPosition = rght.getPositionVolatile();
                } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
            }
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
            long                    lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                do {
                    lftBlock = lft.getBlockVolatile();
                    lftPosition = lft.getPositionVolatile();
                } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
            }
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				lftBlock.addDouble(lftBlockAddr + i, Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
			}
		} finally {
			if(fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts each right element by adding its negation. Left 10.0 and right 3 give 7.0.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void minus(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
            long                     rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                do {
                    rghtBlock = rght.getBlockVolatile();
                    rghtPosition = rght.getPositionVolatile();
                } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
            }
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
            long                    lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                do {
                    lftBlock = lft.getBlockVolatile();
                    lftPosition = lft.getPositionVolatile();
                } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
            }
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				lftBlock.addDouble(lftBlockAddr + i, -rghtBlock.readInt(rghtBlockAddr + i));
			}
		} finally {
			if(fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only the positive part. Right 5 adds -5, while right -3 becomes 0 through Math.max
	 * and leaves the left value unchanged.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
            long                     rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                do {
                    rghtBlock = rght.getBlockVolatile();
                    rghtPosition = rght.getPositionVolatile();
                } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
            }
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
            long                    lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                do {
                    lftBlock = lft.getBlockVolatile();
                    lftPosition = lft.getPositionVolatile();
                } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
            }
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				lftBlock.addDouble(lftBlockAddr + i, -Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
			}
		} finally {
			if(fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only the negative part. Right -4 gives -4 from Math.min, which is negated to 4 and
	 * added, so each left value can only stay the same or grow. Right 5 adds 0.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
            long                     rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                do {
                    rghtBlock = rght.getBlockVolatile();
                    rghtPosition = rght.getPositionVolatile();
                } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
            }
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
            long                    lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                do {
                    lftBlock = lft.getBlockVolatile();
                    lftPosition = lft.getPositionVolatile();
                } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
            }
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				lftBlock.addDouble(lftBlockAddr + i, -Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
			}
		} finally {
			if(fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Overwrites the first left elements, as many as the right vector holds, with the right values
	 * converted to double: 7 becomes 7.0. Whatever the left block held in those slots is
	 * discarded, and the rest of the left vector is untouched.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void copyFrom(IVector left, IVector right) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
            long                     rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                do {
                    rghtBlock = rght.getBlockVolatile();
                    rghtPosition = rght.getPositionVolatile();
                } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
            }
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
            long                    lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                do {
                    lftBlock = lft.getBlockVolatile();
                    lftPosition = lft.getPositionVolatile();
                } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
            }
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			for (int i = 0; i < rghtLen; i++) {
				lftBlock.writeDouble(lftBlockAddr + i, rghtBlock.readInt(rghtBlockAddr + i));
			}
		} finally {
			if(fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public boolean equals(IVector left, IVector right) {
		return false;
	}

	/**
	 * Int, long and float operators are rejected with UnsupportedOperationException naming the
	 * runtime class. For this pairing, operators can only be applied through applyAsDouble.
	 */
	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Fast path: reads block and position once with the plain getters. If either pair fails
	 * validateBlock, it hands the whole operation to slowApplyAsDouble instead of retrying here.
	 * That fallback runs while this method's fence is still held, takes a second fence of its own
	 * and repeats the range check. The finally block here releases the outer fence after the
	 * return.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			final BufferIntegerVectorBlock rghtBlock = rght.getBlock();
			final long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				slowApplyAsDouble(left, right, operator);
				return;
			}
			final BufferDoubleVectorBlock lftBlock = lft.getBlock();
			final long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				slowApplyAsDouble(left, right, operator);
				return;
			}
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			// No element is written before both blocks pass validation, so a fallback to the slow
			// path never repeats work that was already applied.
			for (int i = 0; i < rghtLen; i++) {
				applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
			}
		} finally {
			if(fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * @param left the non null left operand vector
	 * @param right the non null right operand vector
	 * @param operator the functional operation to apply
	 */
	protected void slowApplyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		// Slow path, reached from applyAsDouble when a plain read fails validation. It rereads
		// both vectors from the start and falls back to the volatile getters until validateBlock
		// accepts each pair, then applies the operator to every element just as the fast path
		// does.
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
			final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
			final int rghtLen = rght.size();
			lft.checkIndex(0, rghtLen);
			BufferIntegerVectorBlock rghtBlock = rght.getBlock();
            long                     rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                do {
                    rghtBlock = rght.getBlockVolatile();
                    rghtPosition = rght.getPositionVolatile();
                } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
            }
			BufferDoubleVectorBlock lftBlock = lft.getBlock();
            long                    lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                do {
                    lftBlock = lft.getBlockVolatile();
                    lftPosition = lft.getPositionVolatile();
                } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
            }
			final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
			final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
			// applyOperation is shared with the fast path, so both paths store the same results
			// for the same block contents and the same operator.
			for (int i = 0; i < rghtLen; i++) {
				applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
			}
		} finally {
			if(fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * @param i the index of the element within the vectors
	 * @param operator the functional operation to apply
	 * @param rghtBlock the non null right operand block
	 * @param rghtBlockAddr the position of the right operand within its block
	 * @param lftBlock the non null left operand block
	 * @param lftBlockAddr the position of the left operand within its block
	 */
	public static void applyOperation(
		final int i,
		final DoubleBinaryOperator operator,
		final BufferIntegerVectorBlock rghtBlock,
		final int rghtBlockAddr,
		final BufferDoubleVectorBlock lftBlock,
		final int lftBlockAddr
	) {
		// Reads the left double and the right int at offset i from their bases and passes them to
		// the operator, left first and the int widened to double second. The result is written
		// back to the same left slot: with a*b, left 2.5 and right 4 store 10.0. This method takes
		// no fence itself; applyAsDouble and slowApplyAsDouble call it inside theirs.
		lftBlock.writeDouble(lftBlockAddr + i,
									operator.applyAsDouble(lftBlock.readDouble(lftBlockAddr + i),
															rghtBlock.readInt(rghtBlockAddr + i)));
	}

}
