/*
 * Combines a vector of int values held in a direct block into a vector of long values held in a
 * buffer block, element by element, changing the left vector in place. Every operation follows the
 * same path: acquire a fence, cast both vectors to their block types, check the left range against
 * the right length, read and validate each vector's block and position, then walk the right
 * block's raw memory 4 bytes at a time while reading or updating the matching left slot. The fence
 * is released in a finally block, so an exception in the loop still releases it. Only the long
 * operator form is supported; the int, double and float operator forms throw.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.internal.vectors.buffer.impl.BufferLongVectorBlock;
import com.ixdaro.tech.chunks.internal.vectors.direct.impl.DirectIntegerVectorBlock;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Binding for a left long buffer vector and a right direct int vector; each method takes the left
 * vector as v1 and the right vector as v, and the right vector's size sets how many elements are
 * processed.
 */
public class DirectIntegerToBufferLongVectorBinding extends AVectorBinding {

    /**
     * Adds each right int, widened to long, into the same index of the left vector; for example
     * left 10 and right 3 leaves 13 in the left slot.
     */
    @Override
    public void plus(IVector v1, IVector v) {

        // The fence is held for the whole read and write of both blocks and is given back in the
        // finally block below.
        final Object fence = acquireFence();

        try {
            IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) v;
            IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) v1;

            int rghtLen = rght.size();
            // The left range is checked from index 0 for rghtLen elements before any block is read
            // or written; left elements beyond rghtLen are never touched.
            lft.checkIndex(0, rghtLen);

            // values for rght are read before lft
            DirectIntegerVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            // The plain reads are tried first; if validateBlock rejects the block and position
            // pair, both are reread with volatile reads until it accepts them, and this loop has
            // no bound, so it keeps spinning while validation fails.
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                while (!ABlockVector.validateBlock(
                        rghtBlock = rght.getBlockVolatile(),
                        rghtPosition = rght.getPositionVolatile())) {
                }
            }
            BufferLongVectorBlock lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                while (!ABlockVector.validateBlock(
                        lftBlock = lft.getBlockVolatile(),
                        lftPosition = lft.getPositionVolatile())) {
                }
            }

            // rghtPos is a raw memory address passed to UNSAFE.getInt, so it must stay inside the
            // right block; the loop advances it by 4 bytes, the width of a Java int, once per
            // element.
            long rghtPos = getPos(rghtBlock, rghtPosition, 2);
            // The left side is addressed by an element index inside its block rather than by a raw
            // address, so the loop adds i instead of a byte stride.
            int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

            for (int i = 0; i < rghtLen; i++) {
                // UNSAFE.getInt returns an int that is widened to long when passed to addLong, so
                // the left slot accumulates in 64-bit arithmetic.
                lftBlock.addLong(lftBlockAddr + i, UNSAFE.getInt(rghtPos));
                rghtPos += 4;
            }
        } finally {
            // acquireFence can yield null, and then there is nothing to release.
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    /**
     * Adds only the positive part of each right value, using Math.max(0, x); for example right 7
     * adds 7 while right -5 adds 0 and leaves the left slot unchanged.
     */
    @Override
    public void plusPositiveValues(IVector v1, IVector v) {

        final Object fence = acquireFence();

        try {
            IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) v;
            IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) v1;

            int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);

            // values for rght are read before lft
            DirectIntegerVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                while (!ABlockVector.validateBlock(
                        rghtBlock = rght.getBlockVolatile(),
                        rghtPosition = rght.getPositionVolatile())) {
                }
            }
            BufferLongVectorBlock lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                while (!ABlockVector.validateBlock(
                        lftBlock = lft.getBlockVolatile(),
                        lftPosition = lft.getPositionVolatile())) {
                }
            }

            long rghtPos = getPos(rghtBlock, rghtPosition, 2);
            int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

            for (int i = 0; i < rghtLen; i++) {
                lftBlock.addLong(lftBlockAddr + i, Math.max(0, UNSAFE.getInt(rghtPos)));
                rghtPos += 4;
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    /**
     * Adds only the negative part of each right value, using Math.min(0, x); for example right -4
     * adds -4 while right 6 adds 0.
     */
    @Override
    public void plusNegativeValues(IVector v1, IVector v) {

        final Object fence = acquireFence();

        try {
            IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) v;
            IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) v1;

            int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);

            // values for rght are read before lft
            DirectIntegerVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                while (!ABlockVector.validateBlock(
                        rghtBlock = rght.getBlockVolatile(),
                        rghtPosition = rght.getPositionVolatile())) {
                }
            }
            BufferLongVectorBlock lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                while (!ABlockVector.validateBlock(
                        lftBlock = lft.getBlockVolatile(),
                        lftPosition = lft.getPositionVolatile())) {
                }
            }

            long rghtPos = getPos(rghtBlock, rghtPosition, 2);
            int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

            for (int i = 0; i < rghtLen; i++) {
                lftBlock.addLong(lftBlockAddr + i, Math.min(0, UNSAFE.getInt(rghtPos)));
                rghtPos += 4;
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    /**
     * Subtracts each right value from the left slot by adding its negation; for example left 10
     * and right 3 leaves 7.
     */
    @Override
    public void minus(IVector v1, IVector v) {

        final Object fence = acquireFence();

        try {
            IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) v;
            IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) v1;

            int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);

            // values for rght are read before lft
            DirectIntegerVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                while (!ABlockVector.validateBlock(
                        rghtBlock = rght.getBlockVolatile(),
                        rghtPosition = rght.getPositionVolatile())) {
                }
            }
            BufferLongVectorBlock lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                while (!ABlockVector.validateBlock(
                        lftBlock = lft.getBlockVolatile(),
                        lftPosition = lft.getPositionVolatile())) {
                }
            }

            long rghtPos = getPos(rghtBlock, rghtPosition, 2);
            int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

            for (int i = 0; i < rghtLen; i++) {
                lftBlock.addLong(lftBlockAddr + i, -UNSAFE.getInt(rghtPos));
                rghtPos += 4;
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    /**
     * Subtracts only positive right values: -Math.max(0, x) turns right 7 into -7 added to the
     * left slot, while right -2 becomes 0 and changes nothing.
     */
    @Override
    public void minusPositiveValues(IVector v1, IVector v) {

        final Object fence = acquireFence();

        try {
            IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) v;
            IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) v1;

            int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);

            // values for rght are read before lft
            DirectIntegerVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                while (!ABlockVector.validateBlock(
                        rghtBlock = rght.getBlockVolatile(),
                        rghtPosition = rght.getPositionVolatile())) {
                }
            }
            BufferLongVectorBlock lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                while (!ABlockVector.validateBlock(
                        lftBlock = lft.getBlockVolatile(),
                        lftPosition = lft.getPositionVolatile())) {
                }
            }

            long rghtPos = getPos(rghtBlock, rghtPosition, 2);
            int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

            for (int i = 0; i < rghtLen; i++) {
                lftBlock.addLong(lftBlockAddr + i, -Math.max(0, UNSAFE.getInt(rghtPos)));
                rghtPos += 4;
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    /**
     * Subtracts only negative right values, which raises the left slot: right -3 gives Math.min(0,
     * -3) = -3, negated to 3, so left 10 becomes 13, while right 5 gives 0 and changes nothing.
     */
    @Override
    public void minusNegativeValues(IVector v1, IVector v) {

        final Object fence = acquireFence();

        try {
            IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) v;
            IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) v1;

            int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);

            // values for rght are read before lft
            DirectIntegerVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                while (!ABlockVector.validateBlock(
                        rghtBlock = rght.getBlockVolatile(),
                        rghtPosition = rght.getPositionVolatile())) {
                }
            }
            BufferLongVectorBlock lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                while (!ABlockVector.validateBlock(
                        lftBlock = lft.getBlockVolatile(),
                        lftPosition = lft.getPositionVolatile())) {
                }
            }

            long rghtPos = getPos(rghtBlock, rghtPosition, 2);
            int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

            for (int i = 0; i < rghtLen; i++) {
                lftBlock.addLong(lftBlockAddr + i, -Math.min(0, UNSAFE.getInt(rghtPos)));
                rghtPos += 4;
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    /**
     * Overwrites the first rghtLen left elements with the right values widened to long; for
     * example left 10 and right 3 leaves 3, where plus would leave 13.
     */
    @Override
    public void copyFrom(IVector v1, IVector v) {
        final Object fence = acquireFence();

        try {
            IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) v;
            IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) v1;

            int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);

            // values for rght are read before lft
            DirectIntegerVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                while (!ABlockVector.validateBlock(
                        rghtBlock = rght.getBlockVolatile(),
                        rghtPosition = rght.getPositionVolatile())) {
                }
            }
            BufferLongVectorBlock lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                while (!ABlockVector.validateBlock(
                        lftBlock = lft.getBlockVolatile(),
                        lftPosition = lft.getPositionVolatile())) {
                }
            }

            long rghtPos = getPos(rghtBlock, rghtPosition, 2);
            int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

            for (int i = 0; i < rghtLen; i++) {
                // writeLong replaces the slot instead of accumulating into it as addLong does in
                // the other methods.
                lftBlock.writeLong(lftBlockAddr + i, UNSAFE.getInt(rghtPos));
                rghtPos += 4;
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    @Override
    public boolean equals(IVector v1, IVector v) {
        return false;
    }

    /**
     * This binding only combines values as long; the int, double and float operator forms reject
     * every call with UnsupportedOperationException.
     */
    @Override
    public void applyAsInt(IVector v1, IVector v, IntBinaryOperator intBinaryOperator) {
        throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
    }

    /**
     * Applies the operator to each pair (left value, right value widened to long) and stores the
     * result in the left slot. Unlike the other methods, it does not spin here when a block fails
     * validation: it hands the whole operation to slowApplyAsLong and returns.
     */
    @Override
    public void applyAsLong(IVector v1, IVector v, LongBinaryOperator longBinaryOperator) {

        Object fence = acquireFence();
        try {
            IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) v;
            IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) v1;

            int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);

            // values for rght are read before lft
            DirectIntegerVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            // slowApplyAsLong restarts from the beginning and acquires its own fence, which it
            // releases before returning; the return then runs this method's finally block, so the
            // fence taken here is released after the inner one.
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                slowApplyAsLong(v1, v, longBinaryOperator);
                return;
            }
            BufferLongVectorBlock lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                slowApplyAsLong(v1, v, longBinaryOperator);
                return;
            }

            long rghtPos = getPos(rghtBlock, rghtPosition, 2);
            int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

            // No element has been written before either validation check, so falling back to the
            // slow path never applies the operator twice to the same slot.
            for (int i = 0; i < rghtLen; i++) {
                // operate in place in the left vector
                applyOperation(i, longBinaryOperator, rghtPos, lftBlock, lftBlockAddr);
                rghtPos += 4;
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    @Override
    public void applyAsDouble(IVector v1, IVector v, DoubleBinaryOperator doubleBinaryOperator) {
        throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
    }

    @Override
    public void applyAsFloat(IVector v1, IVector v, FloatBinaryOperator floatBinaryOperator) {
        throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
    }

    /**
     * This version is used when a block read by {@link #applyAsLong} is not consistent. It is a copy of
     * {@link #applyAsLong} but forces the vector binding to read the block volatile
     * */
    protected void slowApplyAsLong(IVector v1, IVector v, LongBinaryOperator longBinaryOperator) {
        // This runs while the caller's fence is still held, so a second fence is acquired inside
        // it, and both are released in reverse order of acquisition.
        final Object fence = acquireFence();

        try {
            IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) v;
            IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) v1;

            int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);
            DirectIntegerVectorBlock rghtBlock = rght.getBlock();
            long rghtPosition = rght.getPosition();
            if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                // Here the volatile rereads repeat until validateBlock accepts the pair, in the
                // same way as in the add, subtract and copy methods.
                while (!ABlockVector.validateBlock(
                        rghtBlock = rght.getBlockVolatile(),
                        rghtPosition = rght.getPositionVolatile())) {
                }
            }
            BufferLongVectorBlock lftBlock = lft.getBlock();
            long lftPosition = lft.getPosition();
            if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
                while (!ABlockVector.validateBlock(
                        lftBlock = lft.getBlockVolatile(),
                        lftPosition = lft.getPositionVolatile())) {
                }
            }

            long rghtPos = getPos(rghtBlock, rghtPosition, 2);
            int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

            for (int i = 0; i < rghtLen; i++) {
                // operate in place in the left vector
                applyOperation(i, longBinaryOperator, rghtPos, lftBlock, lftBlockAddr);
                rghtPos += 4;
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    /**
     * Reads left slot lftBlockAddr + i, applies f with the left value first and the right int at
     * raw address rghtPos second, and writes the result back into the same left slot. For example,
     * with f = (a, b) -> a * b, left 3 and right 4, the slot becomes 12. Callers must advance
     * rghtPos themselves, because this method reads only the single int at that address.
     */
    public static void applyOperation(int i, LongBinaryOperator f, long rghtPos, BufferLongVectorBlock lftBlock, int lftBlockAddr) {
        // The right operand is read through UNSAFE.getInt and widened to long before f sees it, so
        // f always receives two long arguments.
        lftBlock.writeLong(lftBlockAddr + i, f.applyAsLong(lftBlock.readLong(lftBlockAddr + i), UNSAFE.getInt(rghtPos)));
    }
}
