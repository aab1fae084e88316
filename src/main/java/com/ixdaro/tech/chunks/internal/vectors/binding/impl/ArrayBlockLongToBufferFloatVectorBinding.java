/*
 * Applies element-wise arithmetic, copying and float operators from a long-valued block vector
 * (right) onto a float buffer block vector (left), changing left in place. Each operation casts
 * both arguments and checks the left's range. It then reads a block and position pair for each
 * side, first through the plain getters and, if validateBlock rejects that pair, through the
 * volatile getters until a pair validates. Both positions become start indexes inside their
 * blocks, and a loop walks the right's size. applyAsFloat makes one plain attempt and otherwise
 * hands the whole call to slowApplyAsFloat; both paths share applyOperation for the per-element
 * work.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.internal.vectors.buffer.impl.BufferFloatVectorBlock;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayLongVector;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Each operation that loops only reads right and writes left, and its element count comes from
 * right.size(), so left slots past that count keep their values.
 */
public class ArrayBlockLongToBufferFloatVectorBinding extends AVectorBinding {
    @Override
    public void plus(IVector left, IVector right) {
        // The casts check only the erased IBlockVector type, so an argument that is not a block
        // vector fails here with ClassCastException, while a wrong element type surfaces only at
        // the first use of the block.
        final var rght = (IBlockVector<ArrayLongVector>) right;
        final var lft = (IBlockVector<BufferFloatVectorBlock>) left;
        final int rghtLen = rght.size();
        // The range check on the left runs before any block is read, so whatever checkIndex does
        // with a too-short left happens before anything is written; when rghtLen is 0 the loop
        // below does nothing.
        lft.checkIndex(0, rghtLen);
        var rghtBlock = rght.getBlock();
        var rghtPosition = rght.getPosition();
        // Only when validateBlock rejects the plain pair does the loop re-read block and position
        // together through the volatile getters, repeating until a pair validates. Because both
        // are re-read each time, the block used and the position the address comes from belong to
        // the same validated read.
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            do {
                rghtBlock = rght.getBlockVolatile();
                rghtPosition = rght.getPositionVolatile();
            } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
        }
        var lftBlock = lft.getBlock();
        var lftPosition = lft.getPosition();
        // Same retry for the left side; it starts only after the right pair has validated, so the
        // two pairs are read at different moments.
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            do {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();
            } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
        }
        // Both positions are turned into start indexes inside their blocks; element i of either
        // vector then sits at its start plus i.
        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
        for (int i = 0; i < rghtLen; i++) {
            // Each right long is passed unchanged to addFloat at the matching left slot; with left
            // start 10 and right start 0, step i = 2 adds right slot 2 into left slot 12.
            lftBlock.addFloat(lftBlockAddr + i, rghtBlock.readLong(rghtBlockAddr + i));
        }
    }

    @Override
    public void plusPositiveValues(IVector left, IVector right) {
        final var rght = (IBlockVector<ArrayLongVector>) right;
        final var lft = (IBlockVector<BufferFloatVectorBlock>) left;
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);
        var rghtBlock = rght.getBlock();
        var rghtPosition = rght.getPosition();
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            do {
                rghtBlock = rght.getBlockVolatile();
                rghtPosition = rght.getPositionVolatile();
            } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
        }
        var lftBlock = lft.getBlock();
        var lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            do {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();
            } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
        }
        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
        for (int i = 0; i < rghtLen; i++) {
            // Negative right values are clamped to 0 so they add nothing: right -3 leaves the left
            // slot unchanged, right 5 adds 5. The int literal 0 is widened to long for Math.max.
            lftBlock.addFloat(lftBlockAddr + i, Math.max(0, rghtBlock.readLong(rghtBlockAddr + i)));
        }
    }

    @Override
    public void plusNegativeValues(IVector left, IVector right) {
        final var rght = (IBlockVector<ArrayLongVector>) right;
        final var lft = (IBlockVector<BufferFloatVectorBlock>) left;
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);
        var rghtBlock = rght.getBlock();
        var rghtPosition = rght.getPosition();
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            do {
                rghtBlock = rght.getBlockVolatile();
                rghtPosition = rght.getPositionVolatile();
            } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
        }
        var lftBlock = lft.getBlock();
        var lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            do {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();
            } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
        }
        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
        for (int i = 0; i < rghtLen; i++) {
            // Positive right values are clamped to 0 here: right -4 adds -4, right 6 adds nothing.
            lftBlock.addFloat(lftBlockAddr + i, Math.min(0L, rghtBlock.readLong(rghtBlockAddr + i)));
        }
    }

    @Override
    public void minus(IVector left, IVector right) {
        final var rght = (IBlockVector<ArrayLongVector>) right;
        final var lft = (IBlockVector<BufferFloatVectorBlock>) left;
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);
        var rghtBlock = rght.getBlock();
        var rghtPosition = rght.getPosition();
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            do {
                rghtBlock = rght.getBlockVolatile();
                rghtPosition = rght.getPositionVolatile();
            } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
        }
        var lftBlock = lft.getBlock();
        var lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            do {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();
            } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
        }
        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
        for (int i = 0; i < rghtLen; i++) {
            // Subtraction is done by adding the negated long; negating Long.MIN_VALUE wraps and
            // yields Long.MIN_VALUE itself.
            lftBlock.addFloat(lftBlockAddr + i, -rghtBlock.readLong(rghtBlockAddr + i));
        }
    }

    @Override
    public void minusPositiveValues(IVector left, IVector right) {
        final var rght = (IBlockVector<ArrayLongVector>) right;
        final var lft = (IBlockVector<BufferFloatVectorBlock>) left;
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);
        var rghtBlock = rght.getBlock();
        var rghtPosition = rght.getPosition();
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            do {
                rghtBlock = rght.getBlockVolatile();
                rghtPosition = rght.getPositionVolatile();
            } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
        }
        var lftBlock = lft.getBlock();
        var lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            do {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();
            } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
        }
        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
        for (int i = 0; i < rghtLen; i++) {
            // Only positive right values are subtracted: right 7 adds -7, while right -2 clamps to
            // 0 and adds nothing.
            lftBlock.addFloat(lftBlockAddr + i, -Math.max(0, rghtBlock.readLong(rghtBlockAddr + i)));
        }
    }

    @Override
    public void minusNegativeValues(IVector left, IVector right) {
        final var rght = (IBlockVector<ArrayLongVector>) right;
        final var lft = (IBlockVector<BufferFloatVectorBlock>) left;
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);
        var rghtBlock = rght.getBlock();
        var rghtPosition = rght.getPosition();
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            do {
                rghtBlock = rght.getBlockVolatile();
                rghtPosition = rght.getPositionVolatile();
            } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
        }
        var lftBlock = lft.getBlock();
        var lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            do {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();
            } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
        }
        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
        for (int i = 0; i < rghtLen; i++) {
            // Only negative right values are subtracted: right -4 stays -4 after min, and its
            // negation adds 4; right 3 clamps to 0.
            lftBlock.addFloat(lftBlockAddr + i, -Math.min(0L, rghtBlock.readLong(rghtBlockAddr + i)));
        }
    }

    @Override
    public void copyFrom(IVector left, IVector right) {
        final var rght = (IBlockVector<ArrayLongVector>) right;
        final var lft = (IBlockVector<BufferFloatVectorBlock>) left;
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);
        var rghtBlock = rght.getBlock();
        var rghtPosition = rght.getPosition();
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            do {
                rghtBlock = rght.getBlockVolatile();
                rghtPosition = rght.getPositionVolatile();
            } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
        }
        var lftBlock = lft.getBlock();
        var lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            do {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();
            } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
        }
        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
        for (int i = 0; i < rghtLen; i++) {
            // writeFloat overwrites instead of adding, so the left's previous values in the first
            // rghtLen slots are lost.
            lftBlock.writeFloat(lftBlockAddr + i, rghtBlock.readLong(rghtBlockAddr + i));
        }
    }

    @Override
    public boolean equals(IVector left, IVector right) {
        return false;
    }

    @Override
    public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
        // The int, long and double applies throw without reading or writing either vector; of the
        // four apply methods, only the float one does any work in this binding.
        throw new UnsupportedOperationException(
                        "This method is not implemented for this class " + this.getClass().getName());
    }

    @Override
    public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
        throw new UnsupportedOperationException(
                        "This method is not implemented for this class " + this.getClass().getName());
    }

    @Override
    public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
        throw new UnsupportedOperationException(
                        "This method is not implemented for this class " + this.getClass().getName());
    }

    @Override
    public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
        final var rght = (IBlockVector<ArrayLongVector>) right;
        final var lft = (IBlockVector<BufferFloatVectorBlock>) left;
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);
        var rghtBlock = rght.getBlock();
        var rghtPosition = rght.getPosition();
        // The fast path makes one attempt with the plain getters. On rejection it drops its reads
        // and hands everything to slowApplyAsFloat, which repeats the cast, the range check and
        // both reads from scratch.
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            //Not validated => fall back to the slow path
            slowApplyAsFloat(left, right, operator);
            return;
        }
        var lftBlock = lft.getBlock();
        var lftPosition = lft.getPosition();
        // A rejected left pair also restarts the right side inside the slow path, since the right
        // pair already read here is discarded.
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            //Not validated => fall back to the slow path
            slowApplyAsFloat(left, right, operator);
            return;
        }
        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
        for (int i = 0; i < rghtLen; i++) {
            // The per-element work is shared with the slow path through applyOperation, so once
            // their pairs validate, both paths compute each slot the same way.
            applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
        }
    }

    /**
     * Retrying counterpart of applyAsFloat: instead of giving up, it spins on the volatile getters
     * until each pair validates, then runs the same loop. Because it is protected, a subclass can
     * replace this retry policy.
     */
    protected void slowApplyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
        final var rght = (IBlockVector<ArrayLongVector>) right;
        final var lft = (IBlockVector<BufferFloatVectorBlock>) left;
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);
        var rghtBlock = rght.getBlock();
        var rghtPosition = rght.getPosition();
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            do {
                rghtBlock = rght.getBlockVolatile();
                rghtPosition = rght.getPositionVolatile();
            } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
        }
        var lftBlock = lft.getBlock();
        var lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            do {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();
            } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
        }
        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
        for (int i = 0; i < rghtLen; i++) {
            applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
        }
    }

    /**
     * Static, so it needs no instance. It reads the current left float and the right long at
     * offset i from their starts, and stores the operator's result back into that same left slot.
     * For example, an operator multiplying its arguments, given left 2.0 and right 3, writes 6.0.
     * The old left value is read before the write, so the operator always sees the value the slot
     * held before this step.
     */
    public static void applyOperation(
                                      int i,
                                      FloatBinaryOperator operator,
                                      ArrayLongVector rghtBlock,
                                      int rghtBlockAddr,
                                      BufferFloatVectorBlock lftBlock,
                                      int lftBlockAddr) {
        lftBlock.writeFloat(
                lftBlockAddr + i,
                operator.applyAsFloat(
                        lftBlock.readFloat(lftBlockAddr + i),
                        rghtBlock.readLong(rghtBlockAddr + i)));
    }
}
