/*
 * Combines a long vector held in a buffer block (the right operand) into a plain long array vector
 * (the left operand), element by element, and writes the results into the left array. Each
 * operation takes a fence from the base binding and casts both operands. It then has the left
 * vector check the range that covers the right size, reads the right block and position, and
 * retries through the volatile getters until the base validation accepts the pair. The validated
 * position becomes an int block address, and left element i is combined with the long read at that
 * address plus i. The fence is released in a finally block only when one was acquired.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.internal.vectors.buffer.impl.BufferLongVectorBlock;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayLongVector;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Declares no fields; each call works only on its arguments plus the fence handling inherited from
 * the base binding.
 */
public class BufferLongToArrayLongVectorBinding extends AVectorBinding {

    /**
     * Adds each right element to the matching left element in place; with sizes 3 and 5 only the
     * first 3 left elements change, and sums wrap on long overflow, so Long.MAX_VALUE + 1 gives
     * Long.MIN_VALUE.
     */
    @Override
    public void plus(final IVector left, final IVector right) {
        // The fence may be null; the finally block releases it only when it is non-null, so every
        // exit, including a failed cast or range check, takes the same release path.
        final Object fence = acquireFence();
        try {
            // Unchecked casts: a right operand that is not a block vector, or a left operand that
            // is not an ArrayLongVector, fails with ClassCastException here, before any element is
            // touched.
            final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
            final ArrayLongVector lft = (ArrayLongVector) left;
            // The loop bound comes from the right size only, and the left range starting at 0 with
            // that length is checked before the block is read or the array written.
            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);

            // The first read uses the plain getters, and the volatile getters are used only if the
            // block and position read this way fail validation.
            BufferLongVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                // Re-reads both values together until the base validation accepts them as a pair;
                // the loop has no bound, so it ends only once a valid pair is seen.
                do {
                    rghtBlock = rght.getBlockVolatile();
                    rghtPosition = rght.getPositionVolatile();
                } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
            }
            // Converts the long position into the int offset inside the block where right element
            // 0 starts; element i is then read at that offset plus i.
            final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

            // Writes go straight into the array that backs the left vector, not through its
            // accessors.
            final long[] lftArray = lft.getUnderlying();
            for (int i = 0; i < rghtLen; i++) {
                lftArray[i] += rghtBlock.readLong(rghtBlockAddr + i);
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    /**
     * Adds only the positive part of each right element: with left 5, a right value of -3 becomes
     * max(0, -3) = 0 and leaves 5, while 4 gives 9.
     */
    @Override
    public void plusPositiveValues(final IVector left, final IVector right) {
        final Object fence = acquireFence();
        try {
            final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
            final ArrayLongVector lft = (ArrayLongVector) left;
            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);

            BufferLongVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                do {
                    rghtBlock = rght.getBlockVolatile();
                    rghtPosition = rght.getPositionVolatile();
                } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
            }
            final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

            final long[] lftArray = lft.getUnderlying();
            for (int i = 0; i < rghtLen; i++) {
                lftArray[i] += Math.max(0L, rghtBlock.readLong(rghtBlockAddr + i));
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    /**
     * Adds only the negative part: with left 5, a right value of 4 becomes min(0, 4) = 0 and
     * leaves 5, while -3 gives 2.
     */
    @Override
    public void plusNegativeValues(final IVector left, final IVector right) {
        final Object fence = acquireFence();
        try {
            final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
            final ArrayLongVector lft = (ArrayLongVector) left;
            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);

            BufferLongVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                do {
                    rghtBlock = rght.getBlockVolatile();
                    rghtPosition = rght.getPositionVolatile();
                } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
            }
            final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

            final long[] lftArray = lft.getUnderlying();
            for (int i = 0; i < rghtLen; i++) {
                lftArray[i] += Math.min(0L, rghtBlock.readLong(rghtBlockAddr + i));
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    /**
     * Subtracts each right element from the matching left element in place, with the same wrapping
     * long arithmetic as plus.
     */
    @Override
    public void minus(final IVector left, final IVector right) {
        final Object fence = acquireFence();
        try {
            final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
            final ArrayLongVector lft = (ArrayLongVector) left;
            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);

            BufferLongVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                do {
                    rghtBlock = rght.getBlockVolatile();
                    rghtPosition = rght.getPositionVolatile();
                } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
            }
            final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

            final long[] lftArray = lft.getUnderlying();
            for (int i = 0; i < rghtLen; i++) {
                lftArray[i] -= rghtBlock.readLong(rghtBlockAddr + i);
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    /**
     * Subtracts only positive right values: left 5 with right 4 gives 1, while right -3 is clamped
     * to 0 and leaves 5.
     */
    @Override
    public void minusPositiveValues(final IVector left, final IVector right) {
        final Object fence = acquireFence();
        try {
            final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
            final ArrayLongVector lft = (ArrayLongVector) left;
            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);

            BufferLongVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                do {
                    rghtBlock = rght.getBlockVolatile();
                    rghtPosition = rght.getPositionVolatile();
                } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
            }
            final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

            final long[] lftArray = lft.getUnderlying();
            for (int i = 0; i < rghtLen; i++) {
                lftArray[i] -= Math.max(0L, rghtBlock.readLong(rghtBlockAddr + i));
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    /**
     * Subtracts only negative right values, so the left element grows: left 5 with right -3 gives
     * 5 - (-3) = 8, while right 4 is clamped to 0.
     */
    @Override
    public void minusNegativeValues(final IVector left, final IVector right) {
        final Object fence = acquireFence();
        try {
            final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
            final ArrayLongVector lft = (ArrayLongVector) left;
            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);

            BufferLongVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                do {
                    rghtBlock = rght.getBlockVolatile();
                    rghtPosition = rght.getPositionVolatile();
                } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
            }
            final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

            final long[] lftArray = lft.getUnderlying();
            for (int i = 0; i < rghtLen; i++) {
                lftArray[i] -= Math.min(0L, rghtBlock.readLong(rghtBlockAddr + i));
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    /**
     * Overwrites the first right-size elements of the left array with the right values; any left
     * elements past that length keep their old values.
     */
    @Override
    public void copyFrom(final IVector left, final IVector right) {
        final Object fence = acquireFence();
        try {
            final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
            final ArrayLongVector lft = (ArrayLongVector) left;
            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);

            BufferLongVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                do {
                    rghtBlock = rght.getBlockVolatile();
                    rghtPosition = rght.getPositionVolatile();
                } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
            }
            final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

            final long[] lftArray = lft.getUnderlying();
            for (int i = 0; i < rghtLen; i++) {
                lftArray[i] = rghtBlock.readLong(rghtBlockAddr + i);
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    /**
     * Returns true only when both sizes match and every element matches; two empty vectors compare
     * equal because the loop never runs.
     */
    @Override
    public boolean equals(final IVector left, final IVector right) {
        final Object fence = acquireFence();
        try {
            // The size check sits inside the try block, so the fence is still released on this
            // early return.
            if (right.size() != left.size()) {
                return false;
            }
            final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
            final ArrayLongVector lft = (ArrayLongVector) left;
            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);

            BufferLongVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                do {
                    rghtBlock = rght.getBlockVolatile();
                    rghtPosition = rght.getPositionVolatile();
                } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
            }
            final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

            final long[] lftArray = lft.getUnderlying();
            for (int i = 0; i < rghtLen; i++) {
                // Stops at the first mismatch, so left [1, 2, 3] against right [1, 9, 3] returns
                // false at index 1.
                if (rghtBlock.readLong(rghtBlockAddr + i) != lftArray[i]) {
                    return false;
                }
            }
            return true;
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    /**
     * This binding supports only long operators; the int, double and float variants always throw.
     */
    @Override
    public void applyAsInt(final IVector left, final IVector right, final IntBinaryOperator operator) {
        throw new UnsupportedOperationException(
                "This method is not implemented for this class " + getClass().getName());
    }

    /**
     * Applies the operator to each element, with the left value as the first argument and the
     * right value as the second, and stores the result in the left array.
     */
    @Override
    public void applyAsLong(final IVector left, final IVector right, final LongBinaryOperator operator) {
        final Object fence = acquireFence();
        try {
            final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
            final ArrayLongVector lft = (ArrayLongVector) left;
            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);

            BufferLongVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            // Unlike the other operations, a failed first validation does not retry here; the work
            // goes to slowApplyAsLong, which acquires its own fence while this one is still held
            // and runs the volatile retry.
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                slowApplyAsLong(left, right, operator);
                // Returning inside the try block still runs the finally block, so this method's
                // fence is released after the slow path finishes.
                return;
            }
            final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

            final long[] lftArray = lft.getUnderlying();
            for (int i = 0; i < rghtLen; i++) {
                applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftArray);
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    @Override
    public void applyAsDouble(final IVector left,
                              final IVector right,
                              final DoubleBinaryOperator operator) {
        throw new UnsupportedOperationException(
                "This method is not implemented for this class " + getClass().getName());
    }

    @Override
    public void applyAsFloat(final IVector left, final IVector right, final FloatBinaryOperator operator) {
        throw new UnsupportedOperationException(
                "This method is not implemented for this class " + getClass().getName());
    }

    /**
     * Runs the same loop as applyAsLong but adds the volatile retry for block and position; it
     * reads the plain getters first, so a block that became valid after the caller's read is used
     * directly.
     */
    protected void slowApplyAsLong(final IVector left, final IVector right, final LongBinaryOperator operator) {
        final Object fence = acquireFence();
        try {
            final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
            final ArrayLongVector lft = (ArrayLongVector) left;
            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);

            BufferLongVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                do {
                    rghtBlock = rght.getBlockVolatile();
                    rghtPosition = rght.getPositionVolatile();
                } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
            }
            final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

            final long[] lftArray = lft.getUnderlying();
            for (int i = 0; i < rghtLen; i++) {
                applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftArray);
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    /**
     * Shared by both apply paths: reads left[i] and the right element at rghtBlockAddr + i, then
     * replaces left[i] with the operator result; for (a, b) -> a * b, left 3 and right 4 store 12.
     */
    public static void applyOperation(final int i,
                                      final LongBinaryOperator operator,
                                      final BufferLongVectorBlock rghtBlock,
                                      final int rghtBlockAddr,
                                      final long[] lftArray) {
        lftArray[i] = operator.applyAsLong(lftArray[i], rghtBlock.readLong(rghtBlockAddr + i));
    }

}
