/*
 * Adds, subtracts, copies or combines int values held at raw memory addresses into a double-valued
 * block vector, in place. Each operation takes a fence, casts both sides to block vectors, checks
 * the left side against the right side's length, and then resolves a consistent block and position
 * pair for each side. From the right pair it computes a starting address that advances 4 bytes per
 * element. From the left pair it computes a base index inside the left block. The loop then reads
 * each int with UNSAFE.getInt, widens it to double, and adds it to or writes it at base plus i.
 * applyAsDouble uses a fast path that hands over to slowApplyAsDouble when either pair fails
 * validation.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.internal.vectors.buffer.impl.BufferDoubleVectorBlock;
import com.ixdaro.tech.chunks.internal.vectors.direct.impl.DirectIntegerVectorBlock;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

public class DirectIntegerToBufferDoubleVectorBinding extends AVectorBinding {

    @Override
    public void plus(IVector left, IVector right) {
        // The fence is released in finally only when non-null, on both normal return and
        // exception.
        final Object fence = acquireFence();
        try {

            // Both casts are unchecked generic casts, so a mismatched block type shows up only
            // where a block is actually used, not at this line.
            final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;

            final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

            final int rghtLen = rght.size();
            // The right side's length sets the loop count, so left is checked against it before
            // any write; left elements past that length are untouched.
            lft.checkIndex(0, rghtLen);
            DirectIntegerVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            // The first read uses the plain getters; validateBlock decides whether the block and
            // position form a usable pair for this read.
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                // When validation fails, both block and position are read again through their
                // volatile getters, as a pair, until validateBlock accepts them, so the block and
                // position used below always belong together.
                do {
                    rghtBlock = rght.getBlockVolatile();
                    rghtPosition = rght.getPositionVolatile();
                } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
            }

            BufferDoubleVectorBlock lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            // The left side gets the same validate-then-retry treatment, after the right side.
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                do {
                    lftBlock = lft.getBlockVolatile();
                    lftPosition = lft.getPositionVolatile();
                } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
            }

            // rghtPos is a raw memory address that UNSAFE.getInt reads directly, not an index into
            // the block.
            long rghtPos = DirectIntegerToBufferDoubleVectorBinding.getPos(rghtBlock, rghtPosition, 2);
            // The left side is addressed by index within lftBlock, so this base index is combined
            // with i on each write.
            final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            for (int i = 0; i < rghtLen; i++) {
                // The int read at rghtPos is widened to double and added to the left element at
                // base plus i; for example left 1.5 and right 2 give 3.5.
                lftBlock.addDouble(lftBlockAddr + i, UNSAFE.getInt(rghtPos));
                // Each right element is a 4-byte int, so the address moves by 4 bytes per step;
                // element 3 is read at the start address plus 12.
                rghtPos += 4L;
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    @Override
    public void plusPositiveValues(IVector left, IVector right) {
        final Object fence = acquireFence();
        try {

            final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;

            final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);
            DirectIntegerVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                do {
                    rghtBlock = rght.getBlockVolatile();
                    rghtPosition = rght.getPositionVolatile();
                } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
            }

            BufferDoubleVectorBlock lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                do {
                    lftBlock = lft.getBlockVolatile();
                    lftPosition = lft.getPositionVolatile();
                } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
            }

            long rghtPos = DirectIntegerToBufferDoubleVectorBinding.getPos(rghtBlock, rghtPosition, 2);
            final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            for (int i = 0; i < rghtLen; i++) {
                // Negative right values are clamped to 0 before the add, so left 1.5 with right -2
                // stays 1.5, while right 2 gives 3.5.
                lftBlock.addDouble(lftBlockAddr + i, Math.max(0, UNSAFE.getInt(rghtPos)));
                rghtPos += 4L;
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    @Override
    public void plusNegativeValues(IVector left, IVector right) {
        final Object fence = acquireFence();
        try {

            final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;

            final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);
            DirectIntegerVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                do {
                    rghtBlock = rght.getBlockVolatile();
                    rghtPosition = rght.getPositionVolatile();
                } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
            }

            BufferDoubleVectorBlock lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                do {
                    lftBlock = lft.getBlockVolatile();
                    lftPosition = lft.getPositionVolatile();
                } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
            }

            long rghtPos = DirectIntegerToBufferDoubleVectorBinding.getPos(rghtBlock, rghtPosition, 2);
            final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            for (int i = 0; i < rghtLen; i++) {
                // Positive right values are clamped to 0, so only negatives are added; left 1.5
                // with right -2 gives -0.5.
                lftBlock.addDouble(lftBlockAddr + i, Math.min(0, UNSAFE.getInt(rghtPos)));
                rghtPos += 4L;
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    @Override
    public void minus(IVector left, IVector right) {
        final Object fence = acquireFence();
        try {

            final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;

            final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);
            DirectIntegerVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                do {
                    rghtBlock = rght.getBlockVolatile();
                    rghtPosition = rght.getPositionVolatile();
                } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
            }

            BufferDoubleVectorBlock lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                do {
                    lftBlock = lft.getBlockVolatile();
                    lftPosition = lft.getPositionVolatile();
                } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
            }

            long rghtPos = DirectIntegerToBufferDoubleVectorBinding.getPos(rghtBlock, rghtPosition, 2);
            final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            for (int i = 0; i < rghtLen; i++) {
                // Subtraction is done by adding the negated int, so left 1.5 with right 2 gives
                // -0.5.
                lftBlock.addDouble(lftBlockAddr + i, -UNSAFE.getInt(rghtPos));
                rghtPos += 4L;
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    @Override
    public void minusPositiveValues(IVector left, IVector right) {
        final Object fence = acquireFence();
        try {

            final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;

            final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);
            DirectIntegerVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                do {
                    rghtBlock = rght.getBlockVolatile();
                    rghtPosition = rght.getPositionVolatile();
                } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
            }

            BufferDoubleVectorBlock lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                do {
                    lftBlock = lft.getBlockVolatile();
                    lftPosition = lft.getPositionVolatile();
                } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
            }

            long rghtPos = DirectIntegerToBufferDoubleVectorBinding.getPos(rghtBlock, rghtPosition, 2);
            final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            for (int i = 0; i < rghtLen; i++) {
                // Only positive right values are subtracted; left 1.5 with right 2 gives -0.5,
                // while right -2 leaves 1.5.
                lftBlock.addDouble(lftBlockAddr + i, -Math.max(0, UNSAFE.getInt(rghtPos)));
                rghtPos += 4L;
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    @Override
    public void minusNegativeValues(IVector left, IVector right) {
        final Object fence = acquireFence();
        try {

            final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;

            final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);
            DirectIntegerVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                do {
                    rghtBlock = rght.getBlockVolatile();
                    rghtPosition = rght.getPositionVolatile();
                } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
            }

            BufferDoubleVectorBlock lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                do {
                    lftBlock = lft.getBlockVolatile();
                    lftPosition = lft.getPositionVolatile();
                } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
            }

            long rghtPos = DirectIntegerToBufferDoubleVectorBinding.getPos(rghtBlock, rghtPosition, 2);
            final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            for (int i = 0; i < rghtLen; i++) {
                // Adding -min(0, v) subtracts only negative values, which raises the left element;
                // left 1.5 with right -2 gives 3.5.
                lftBlock.addDouble(lftBlockAddr + i, -Math.min(0, UNSAFE.getInt(rghtPos)));
                rghtPos += 4L;
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    @Override
    public void copyFrom(IVector left, IVector right) {
        final Object fence = acquireFence();
        try {

            final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;

            final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);
            DirectIntegerVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                do {
                    rghtBlock = rght.getBlockVolatile();
                    rghtPosition = rght.getPositionVolatile();
                } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
            }

            BufferDoubleVectorBlock lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                do {
                    lftBlock = lft.getBlockVolatile();
                    lftPosition = lft.getPositionVolatile();
                } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
            }

            long rghtPos = DirectIntegerToBufferDoubleVectorBinding.getPos(rghtBlock, rghtPosition, 2);
            final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            for (int i = 0; i < rghtLen; i++) {
                // writeDouble overwrites the left element with the widened int instead of
                // accumulating, so right 7 stores 7.0 whatever the left held.
                lftBlock.writeDouble(lftBlockAddr + i, UNSAFE.getInt(rghtPos));
                rghtPos += 4L;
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

    @Override
    public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
        throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
    }

    @Override
    public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
        throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
    }

    @Override
    public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
        // Unlike the other operations, this path does not retry on a failed validation and instead
        // hands the whole call to slowApplyAsDouble.
        final Object fence = acquireFence();
        try {

            final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;

            final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);
            DirectIntegerVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                // The fallback runs inside this method's try, so it takes and releases its own
                // fence while the outer one is still held; return then skips the fast loop and the
                // outer finally still releases the outer fence.
                slowApplyAsDouble(left, right, operator);
                return;
            }

            BufferDoubleVectorBlock lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                // The left pair is checked only after the right pair has validated, and it falls
                // back the same way.
                slowApplyAsDouble(left, right, operator);
                return;
            }

            long rghtPos = DirectIntegerToBufferDoubleVectorBinding.getPos(rghtBlock, rghtPosition, 2);
            final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            for (int i = 0; i < rghtLen; i++) {
                // The address is passed by value, so the caller's rghtPos must still be advanced
                // after each call.
                applyOperation(i, operator, rghtPos, lftBlock, lftBlockAddr);
                rghtPos += 4L;
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    @Override
    public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
        throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
    }

    /**
     * Repeats the applyAsDouble loop, but resolves each side's block and position by retrying the
     * volatile reads until validateBlock accepts them, so it never falls back again.
     */
    protected void slowApplyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
        final Object fence = acquireFence();
        try {

            final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;

            final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;

            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);
            DirectIntegerVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                do {
                    rghtBlock = rght.getBlockVolatile();
                    rghtPosition = rght.getPositionVolatile();
                } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
            }

            BufferDoubleVectorBlock lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                do {
                    lftBlock = lft.getBlockVolatile();
                    lftPosition = lft.getPositionVolatile();
                } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
            }

            // The start address and base index come from the validated pairs only, so they are
            // computed after both retry loops finish.
            long rghtPos = DirectIntegerToBufferDoubleVectorBinding.getPos(rghtBlock, rghtPosition, 2);
            final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
            for (int i = 0; i < rghtLen; i++) {
                applyOperation(i, operator, rghtPos, lftBlock, lftBlockAddr);
                rghtPos += 4L;
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    /**
     * Reads the left double at base plus i, applies the operator with the int at rghtPos widened
     * to double, and writes the result back to the same slot; for example, with (a, b) -> a * b,
     * left 1.5 and right 2 store 3.0.
     */
    public static void applyOperation(int i, DoubleBinaryOperator operator, long rghtPos, BufferDoubleVectorBlock lftBlock, int lftBlockAddr) {
        lftBlock.writeDouble(lftBlockAddr + i, operator.applyAsDouble(lftBlock.readDouble(lftBlockAddr + i), UNSAFE.getInt(rghtPos)));
    }
}
