/*
 * Combines a vector whose block is a BufferIntegerVectorBlock (the right argument) into a vector
 * whose block is an ArrayLongVector (the left argument), element by element over the right
 * vector's length. Each operation follows the same path: it takes a fence, checks the left vector
 * against the right length, and reads each vector's block and position, retrying with volatile
 * reads until ABlockVector.validateBlock accepts them. It then turns both positions into int
 * offsets and loops, reading ints from the right block and adding or writing longs into the left
 * block. applyAsLong first tries a single plain read and falls back to slowApplyAsLong when
 * validation fails; the int, double and float variants throw.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.internal.vectors.buffer.impl.BufferIntegerVectorBlock;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayLongVector;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

public class BufferIntegerToArrayBlockLongVectorBinding extends AVectorBinding {

    @Override
    public void plus(IVector left, IVector right) {
        Object fence = acquireFence();
        try {
            // The casts are raw, so a vector of the wrong block type is not caught here: a right
            // block that is not a BufferIntegerVectorBlock fails with ClassCastException where
            // getBlock is assigned.
            IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector) right;
            IBlockVector<ArrayLongVector> lft = (IBlockVector) left;

            int rghtLen = rght.size();
            // The left vector is checked with index 0 and the right length before any block is
            // fetched or any element is written, so the loop below relies on this check for the
            // left side. With an empty right vector the loop body never runs, but both blocks are
            // still fetched and validated.
            lft.checkIndex(0, rghtLen);
            BufferIntegerVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            // The plain getters are tried first; only if validateBlock rejects that block and
            // position pair are both re-read together through the volatile getters, repeating
            // until a pair passes. The block and position must come from the same read round,
            // since the offset is only applied to the block it was validated with.
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                do {
                    rghtBlock = rght.getBlockVolatile();
                    rghtPosition = rght.getPositionVolatile();
                } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
            }
            // The same fetch-and-retry is done for the left vector, after the right one, so each
            // pair is validated on its own.
            ArrayLongVector lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                do {
                    lftBlock = lft.getBlockVolatile();
                    lftPosition = lft.getPositionVolatile();
                } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
            }
            // Positions are longs; getBlockPosition gives the int offset inside each block, and
            // element i is then found at offset plus i on both sides.
            int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
            int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            for (int i = 0; i < rghtLen; i++) {
                // Each right int is widened to long and accumulated into the left element, so
                // existing left values are kept and increased; for example left 10 and right -4
                // gives 6.
                lftBlock.addLong(lftBlockAddr + i, rghtBlock.readInt(rghtBlockAddr + i));
            }
        } finally {
            // acquireFence may return null, and releaseFence is called only for a non-null fence;
            // the finally block also runs when checkIndex or a read throws.
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    /**
     * Adds only the positive part of each right element: Math.max(0, v) turns -5 into 0, leaving
     * the left element unchanged, while 7 adds 7.
     */
    @Override
    public void plusPositiveValues(IVector left, IVector right) {
        Object fence = acquireFence();
        try {
            IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector) right;
            IBlockVector<ArrayLongVector> lft = (IBlockVector) left;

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
            ArrayLongVector lftBlock = lft.getBlock();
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
                lftBlock.addLong(lftBlockAddr + i,
                        Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    /**
     * Adds only the negative part of each right element: Math.min(0, v) keeps -3, so left 10
     * becomes 7, while any positive value adds 0.
     */
    @Override
    public void plusNegativeValues(IVector left, IVector right) {
        Object fence = acquireFence();
        try {
            IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector) right;
            IBlockVector<ArrayLongVector> lft = (IBlockVector) left;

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
            ArrayLongVector lftBlock = lft.getBlock();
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
                lftBlock.addLong(lftBlockAddr + i,
                        Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    /**
     * Subtracts each right element by adding its negation; left 10 and right 4 gives 6, and right
     * -4 gives 14.
     */
    @Override
    public void minus(IVector left, IVector right) {
        Object fence = acquireFence();
        try {
            IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector) right;
            IBlockVector<ArrayLongVector> lft = (IBlockVector) left;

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
            ArrayLongVector lftBlock = lft.getBlock();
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
                lftBlock.addLong(lftBlockAddr + i, -rghtBlock.readInt(rghtBlockAddr + i));
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    /**
     * Subtracts only positive right elements: for 4, -Math.max(0, 4) is -4 and left 10 becomes 6;
     * for -4 the term is 0 and the left is unchanged.
     */
    @Override
    public void minusPositiveValues(IVector left, IVector right) {
        Object fence = acquireFence();
        try {
            IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector) right;
            IBlockVector<ArrayLongVector> lft = (IBlockVector) left;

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
            ArrayLongVector lftBlock = lft.getBlock();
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
                lftBlock.addLong(lftBlockAddr + i,
                        -Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    /**
     * Subtracts only negative right elements, which raises the left value: for -3, -Math.min(0,
     * -3) is 3 and left 10 becomes 13; positive values contribute 0.
     */
    @Override
    public void minusNegativeValues(IVector left, IVector right) {
        Object fence = acquireFence();
        try {
            IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector) right;
            IBlockVector<ArrayLongVector> lft = (IBlockVector) left;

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
            ArrayLongVector lftBlock = lft.getBlock();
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
                lftBlock.addLong(lftBlockAddr + i,
                        -Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    /**
     * Overwrites the first rghtLen left elements with the widened right ints; left elements past
     * that length are not touched.
     */
    @Override
    public void copyFrom(IVector left, IVector right) {
        Object fence = acquireFence();
        try {
            IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector) right;
            IBlockVector<ArrayLongVector> lft = (IBlockVector) left;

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
            ArrayLongVector lftBlock = lft.getBlock();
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
                // writeLong replaces the left value instead of adding to it, so a right -2 is
                // stored as -2L regardless of what was there.
                lftBlock.writeLong(lftBlockAddr + i, rghtBlock.readInt(rghtBlockAddr + i));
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
     * Only long results are produced by this binding; the int, double and float apply variants
     * throw UnsupportedOperationException naming the runtime class.
     */
    @Override
    public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
        throw new UnsupportedOperationException("This method is not implemented for this class "
                + this.getClass().getName());
    }

    /**
     * Fast path: each block and position is read once with the plain getters; if either pair fails
     * validation, the whole operation is redone by slowApplyAsLong rather than retried in place.
     */
    @Override
    public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
        Object fence = acquireFence();
        try {
            IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector) right;
            IBlockVector<ArrayLongVector> lft = (IBlockVector) left;

            int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);
            BufferIntegerVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                // slowApplyAsLong starts over from the vectors, re-running the length check and
                // both reads, so nothing fetched here is passed on; no element has been written
                // yet at this point, so the fallback never applies the operator twice to an
                // element.
                slowApplyAsLong(left, right, operator);
                // Returning from inside the try still runs the finally block, so this method's
                // fence is released after the nested one taken by slowApplyAsLong.
                return;
            }
            ArrayLongVector lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                slowApplyAsLong(left, right, operator);
                return;
            }
            int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
            int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            // Each element is handled by applyOperation, which reads the current left long and
            // writes back the operator result.
            for (int i = 0; i < rghtLen; i++) {
                applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    @Override
    public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
        throw new UnsupportedOperationException("This method is not implemented for this class "
                + this.getClass().getName());
    }

    @Override
    public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
        throw new UnsupportedOperationException("This method is not implemented for this class "
                + this.getClass().getName());
    }


    /**
     * Fallback for applyAsLong that takes its own fence and uses the volatile retry loops for both
     * vectors, looping until validateBlock accepts each pair. When reached from applyAsLong it
     * runs while the caller's fence is still held.
     */
    protected void slowApplyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
        Object fence = acquireFence();
        try {
            IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector) right;
            IBlockVector<ArrayLongVector> lft = (IBlockVector) left;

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
            ArrayLongVector lftBlock = lft.getBlock();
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
                applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    /**
     * Applies the operator to one element pair in place: reads the left long at lftBlockAddr + i,
     * passes it as the first argument with the right int widened as the second, and writes the
     * result back to the same left offset. For example with (a, b) -> a * b, left 4 and right 3
     * store 12. It is public and static, so callers must supply offsets already produced by
     * getBlockPosition for validated blocks.
     */
    public static void applyOperation(int i, LongBinaryOperator operator,
                                      BufferIntegerVectorBlock rghtBlock, int rghtBlockAddr,
                                      ArrayLongVector lftBlock, int lftBlockAddr) {

        // Argument order matters for non-commutative operators: the left (destination) value is
        // always the first operand and the right value the second, so (a, b) -> a - b with left 10
        // and right 3 stores 7.
        lftBlock.writeLong(lftBlockAddr + i, operator.applyAsLong(lftBlock.readLong(lftBlockAddr + i),
                rghtBlock.readInt(rghtBlockAddr + i)));
    }


}
