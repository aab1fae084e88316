/*
 * Applies element-wise long arithmetic from a right-hand block vector whose block is an
 * ArrayLongVector onto a left-hand block vector whose block is a BufferLongVectorBlock, and only
 * the left side is modified. Every operation casts both IVector arguments to IBlockVector and
 * bounds-checks the left against the right's size. It then gets a block and position for each
 * side, falling back to volatile re-reads until ABlockVector.validateBlock accepts the pair. Each
 * position is turned into an int offset with ABlockVector.getBlockPosition, and right element i,
 * read at its offset plus i, is combined into left element i at its offset plus i. applyAsLong
 * tries a single plain read and hands off to slowApplyAsLong when validation fails, while the int,
 * double and float variants throw.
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
 * Binding applying operations from a block vector backed by an array of longs
 * (right operand) onto a block vector backed by a buffer of longs (left operand).
 */
public class ArrayBlockLongToBufferLongVectorBinding extends AVectorBinding {
    
    /**
     * Adds each right element to the matching left element through addLong. The right's size sets
     * how many elements are touched, so any left elements past that count are left unchanged.
     */
    @Override
    public void plus(IVector left, IVector right) {
        final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
        final IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;
        final int rghtLen = rght.size();
        // Runs before either block is read, so whatever checkIndex does with a range of rghtLen
        // entries starting at 0 on the left vector happens before any element is written.
        lft.checkIndex(0, rghtLen);
        ArrayLongVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        // The plain getBlock/getPosition pair is tried first. Only if validateBlock rejects it
        // does the loop spin on the volatile getters, re-reading block and position together on
        // each pass until a pair validates, so the block and offset used below come from one
        // accepted pair.
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            while (true) {
                rghtBlock = rght.getBlockVolatile();
                rghtPosition = rght.getPositionVolatile();
                if (ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
                    break;
                }
            }
        }
        // The same read-then-validate sequence for the left side, done independently of the right,
        // so the two sides are validated as separate pairs rather than as one unit.
        BufferLongVectorBlock lftBlock = lft.getBlock();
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
        // getBlockPosition reduces each long position to the int offset inside its block from
        // which the loop reads and writes. Element i sits at that offset plus i on each side.
        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
        // Worked example: with rghtBlockAddr 8, lftBlockAddr 3 and i 2, the value at right offset
        // 10 is added into left offset 5. A right size of 0 skips the loop, though both blocks are
        // still fetched and validated.
        for (int i = 0; i < rghtLen; i++) {
            lftBlock.addLong(lftBlockAddr + i, rghtBlock.readLong(rghtBlockAddr + i));
        }
    }
    
    /**
     * Like plus, but each right value is clamped with Math.max(0, v) first, so only positive
     * values contribute: a right value of -3 adds 0 and a value of 5 adds 5.
     */
    @Override
    public void plusPositiveValues(IVector left, IVector right) {
        final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
        final IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);
        ArrayLongVector rghtBlock = rght.getBlock();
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
        BufferLongVectorBlock lftBlock = lft.getBlock();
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
            lftBlock.addLong(lftBlockAddr + i, Math.max(0l, rghtBlock.readLong(rghtBlockAddr + i)));
        }
    }
    
    /**
     * Adds only the negative right values by clamping with Math.min(0, v): a right value of -4
     * adds -4, while 7 adds 0.
     */
    @Override
    public void plusNegativeValues(IVector left, IVector right) {
        final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
        final IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);
        ArrayLongVector rghtBlock = rght.getBlock();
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
        BufferLongVectorBlock lftBlock = lft.getBlock();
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
            lftBlock.addLong(lftBlockAddr + i, Math.min(0l, rghtBlock.readLong(rghtBlockAddr + i)));
        }
    }
    
    /**
     * Subtracts right from left by adding the negated right value through addLong, not through a
     * separate subtract call, so a right value of 6 becomes addLong(..., -6).
     */
    @Override
    public void minus(IVector left, IVector right) {
        final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
        final IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);
        ArrayLongVector rghtBlock = rght.getBlock();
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
        BufferLongVectorBlock lftBlock = lft.getBlock();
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
            // In Java, negating Long.MIN_VALUE yields Long.MIN_VALUE, so a right element holding
            // that value is added unchanged.
            lftBlock.addLong(lftBlockAddr + i, -rghtBlock.readLong(rghtBlockAddr + i));
        }
    }
    
    /**
     * Subtracts only the positive right values: each value is clamped to at least 0 and then
     * negated, so 5 adds -5 and -3 adds 0.
     */
    @Override
    public void minusPositiveValues(IVector left, IVector right) {
        final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
        final IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);
        ArrayLongVector rghtBlock = rght.getBlock();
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
        BufferLongVectorBlock lftBlock = lft.getBlock();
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
            lftBlock.addLong(lftBlockAddr + i, -Math.max(0l, rghtBlock.readLong(rghtBlockAddr + i)));
        }
    }
    
    /**
     * Subtracts only the negative right values: min(0, v) negated turns -4 into +4 added to the
     * left, while 7 contributes 0.
     */
    @Override
    public void minusNegativeValues(IVector left, IVector right) {
        final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
        final IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);
        ArrayLongVector rghtBlock = rght.getBlock();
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
        BufferLongVectorBlock lftBlock = lft.getBlock();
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
            lftBlock.addLong(lftBlockAddr + i, -Math.min(0l, rghtBlock.readLong(rghtBlockAddr + i)));
        }
    }
    
    /**
     * Overwrites the first rghtLen left elements with the right's values, using writeLong instead
     * of addLong, so the earlier left contents in that range are discarded.
     */
    @Override
    public void copyFrom(IVector left, IVector right) {
        final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
        final IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);
        ArrayLongVector rghtBlock = rght.getBlock();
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
        BufferLongVectorBlock lftBlock = lft.getBlock();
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
            lftBlock.writeLong(lftBlockAddr + i, rghtBlock.readLong(rghtBlockAddr + i));
        }
    }
    
    /**
     * Returns true only when the sizes match and every pair of elements holds the same long value.
     * It reads both sides and never writes.
     */
    @Override
    public boolean equals(IVector left, IVector right) {
        // The sizes are compared through the IVector interface before any cast, so vectors of
        // different length return false without a bounds check or any block read.
        if (right.size() != left.size()) {
            return false;
        }
        final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
        final IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);
        ArrayLongVector rghtBlock = rght.getBlock();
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
        BufferLongVectorBlock lftBlock = lft.getBlock();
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
        // Stops at the first position where the values differ. Two empty vectors skip the loop and
        // reach return true.
        for (int i = 0; i < rghtLen; i++) {
            if (rghtBlock.readLong(rghtBlockAddr + i) != lftBlock.readLong(lftBlockAddr + i)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * The int, float and double forms all throw UnsupportedOperationException for this pairing, so
     * callers combining these two vector kinds must use applyAsLong.
     */
    @Override
    public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
        throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
    }
    
    /**
     * Fast path: each side's block and position are read once with the plain getters. If either
     * pair fails validation, the whole call goes to slowApplyAsLong, which starts over rather than
     * reusing what was read here.
     */
    @Override
    public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
        final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
        final IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);
        ArrayLongVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            slowApplyAsLong(left, right, operator);
            return;
        }
        BufferLongVectorBlock lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        // Reaching this point means the right pair has already validated, but a failed left pair
        // still discards it, because slowApplyAsLong re-reads both sides and runs checkIndex
        // again.
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            slowApplyAsLong(left, right, operator);
            return;
        }
        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
        // Each element goes through applyOperation, the same helper that slowApplyAsLong uses, so
        // both paths give the same per-element result.
        for (int i = 0; i < rghtLen; i++) {
            applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
        }
    }
    
    @Override
    public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
        throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
    }
    
    @Override
    public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
        throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
    }
    
    /**
     * Fallback for applyAsLong that follows the same steps as the other operations: it spins on
     * the volatile getters until each side validates and then applies the operator element by
     * element.
     */
    protected void slowApplyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
        final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
        final IBlockVector<BufferLongVectorBlock> lft = (IBlockVector<BufferLongVectorBlock>) left;
        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);
        ArrayLongVector rghtBlock = rght.getBlock();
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
        BufferLongVectorBlock lftBlock = lft.getBlock();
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
            applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
        }
    }
    
    /**
     * Combines one element pair: the operator receives the left value as its first argument and
     * the right value as its second, and its result replaces the left element. With (a, b) -> a *
     * b, a left value of 3 and a right value of 4, the left element becomes 12. It depends only on
     * its arguments, and i is an index relative to both offsets.
     */
    public static void applyOperation(final int i, final LongBinaryOperator operator, final ArrayLongVector rghtBlock, final int rghtBlockAddr, final BufferLongVectorBlock lftBlock, final int lftBlockAddr) {
        lftBlock.writeLong(lftBlockAddr + i, operator.applyAsLong(lftBlock.readLong(lftBlockAddr + i), rghtBlock.readLong(rghtBlockAddr + i)));
    }
    
}
