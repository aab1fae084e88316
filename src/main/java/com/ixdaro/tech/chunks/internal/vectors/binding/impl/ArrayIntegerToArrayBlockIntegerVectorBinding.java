/*
 * Applies element-wise arithmetic, copy, comparison and int operators from a plain int array
 * vector onto a block-backed int vector, changing the left block in place. Every operation casts
 * right to ArrayIntegerVector and left to IBlockVector over ArrayIntegerVector, runs the left
 * index check with 0 and the right length, then gets a block and position pair that
 * ABlockVector.validateBlock accepts. ABlockVector.getBlockPosition turns that position into a
 * base offset, and right element i maps to block cell base + i. Only int operators are handled
 * here; the long, double and float apply methods throw UnsupportedOperationException.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayIntegerVector;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Specific binding that optimize operations between {@link ArrayIntegerVector} to {@link ArrayBlockIntegerVector}.
 */
public class ArrayIntegerToArrayBlockIntegerVectorBinding extends AVectorBinding {
    /**
     * Adds each right element to the matching left cell through addInt. The loop runs over the
     * right vector's size, and the left length is only checked through the left index check with 0
     * and the right length.
     */
    @Override
    public void plus(IVector left, IVector right) {
        // These casts throw ClassCastException for any other vector kinds, so this binding must
        // only be chosen for this exact pair of types.
        final ArrayIntegerVector rght = (ArrayIntegerVector) right;
        final IBlockVector<ArrayIntegerVector> lft = (IBlockVector<ArrayIntegerVector>) left;

        final int rghtLen = rght.size();
        // The index check runs before any block is read, so if it throws, the left vector has not
        // been changed.
        lft.checkIndex(0, rghtLen);

        ArrayIntegerVector lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        // The plain getters are tried first. Only when validateBlock rejects that pair are block
        // and position read again together through the volatile getters. This repeats with no
        // pause or limit until a pair passes, and the pair that ends the loop is the one used
        // below.
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
                // keep spinning
            }
        }

        final int[] rghtArray = rght.getUnderlying();
        // Base cell of this left vector inside its block; e.g. if it is 16 and right has 3
        // elements, cells 16, 17 and 18 are changed.
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
        for (int i = 0; i < rghtLen; i++) {
            lftBlock.addInt(lftBlockAddr + i, rghtArray[i]);
        }
    }

    @Override
    public void plusPositiveValues(IVector left, IVector right) {
        final ArrayIntegerVector rght = (ArrayIntegerVector) right;
        final IBlockVector<ArrayIntegerVector> lft = (IBlockVector<ArrayIntegerVector>) left;

        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);

        ArrayIntegerVector lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
                // keep spinning
            }
        }

        final int[] rghtArray = rght.getUnderlying();
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
        for (int i = 0; i < rghtLen; i++) {
            // Negative right values are clamped to 0 and add nothing: right {-3, 5} adds 0 and 5.
            lftBlock.addInt(lftBlockAddr + i, Math.max(0, rghtArray[i]));
        }
    }

    @Override
    public void plusNegativeValues(IVector left, IVector right) {
        final ArrayIntegerVector rght = (ArrayIntegerVector) right;
        final IBlockVector<ArrayIntegerVector> lft = (IBlockVector<ArrayIntegerVector>) left;

        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);

        ArrayIntegerVector lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
                // keep spinning
            }
        }

        final int[] rghtArray = rght.getUnderlying();
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

        for (int i = 0; i < rghtLen; i++) {
            // Only negative values count: right {-3, 5} adds -3 and 0.
            lftBlock.addInt(lftBlockAddr + i, Math.min(0, rghtArray[i]));
        }
    }

    @Override
    public void minus(IVector left, IVector right) {
        final ArrayIntegerVector rght = (ArrayIntegerVector) right;
        final IBlockVector<ArrayIntegerVector> lft = (IBlockVector<ArrayIntegerVector>) left;

        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);

        ArrayIntegerVector lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
                // keep spinning
            }
        }

        final int[] rghtArray = rght.getUnderlying();
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
        for (int i = 0; i < rghtLen; i++) {
            // Subtraction is expressed as addInt of the negated right value.
            lftBlock.addInt(lftBlockAddr + i, -rghtArray[i]);
        }
    }

    @Override
    public void minusPositiveValues(IVector left, IVector right) {
        final ArrayIntegerVector rght = (ArrayIntegerVector) right;
        final IBlockVector<ArrayIntegerVector> lft = (IBlockVector<ArrayIntegerVector>) left;

        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);

        ArrayIntegerVector lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
                // keep spinning
            }
        }

        final int[] rghtArray = rght.getUnderlying();
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
        for (int i = 0; i < rghtLen; i++) {
            // Subtracts only positive right values: right {-3, 5} adds 0 and -5, so the cells drop
            // by 0 and 5.
            lftBlock.addInt(lftBlockAddr + i, -Math.max(0, rghtArray[i]));
        }
    }

    @Override
    public void minusNegativeValues(IVector left, IVector right) {
        final ArrayIntegerVector rght = (ArrayIntegerVector) right;
        final IBlockVector<ArrayIntegerVector> lft = (IBlockVector<ArrayIntegerVector>) left;

        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);

        ArrayIntegerVector lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
                // keep spinning
            }
        }

        final int[] rghtArray = rght.getUnderlying();
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
        for (int i = 0; i < rghtLen; i++) {
            // Negating the clamped negative value raises the cell: right {-4, 5} adds 4 and 0.
            lftBlock.addInt(lftBlockAddr + i, -Math.min(0, rghtArray[i]));
        }
    }

    @Override
    public void copyFrom(IVector left, IVector right) {
        final ArrayIntegerVector rght = (ArrayIntegerVector) right;
        final IBlockVector<ArrayIntegerVector> lft = (IBlockVector<ArrayIntegerVector>) left;

        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);

        ArrayIntegerVector lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
                // keep spinning
            }
        }

        final int[] rghtArray = rght.getUnderlying();
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

        for (int i = 0; i < rghtLen; i++) {
            // Uses writeInt instead of adding, so earlier left contents in the range are replaced.
            lftBlock.writeInt(lftBlockAddr + i, rghtArray[i]);
        }
    }

    @Override
    public boolean equals(IVector left, IVector right) {
        // Sizes are compared before the casts, so vectors of different length return false without
        // checking their types or reading the block.
        if (right.size() != left.size()) {
            return false;
        }
        final ArrayIntegerVector rght = (ArrayIntegerVector) right;
        final IBlockVector<ArrayIntegerVector> lft = (IBlockVector<ArrayIntegerVector>) left;

        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);

        ArrayIntegerVector lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
                // keep spinning
            }
        }

        final int[] rghtArray = rght.getUnderlying();

        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

        for (int i = 0; i < rghtLen; i++) {
            // Stops at the first differing element; e.g. right {1, 2} against block cells {1, 9}
            // returns false at i = 1.
            if (rghtArray[i] != lftBlock.readInt(lftBlockAddr + i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Applies the operator cell by cell, with the left value as the first argument and the right
     * value as the second, and stores the result in the left block.
     */
    @Override
    public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
        final ArrayIntegerVector rght = (ArrayIntegerVector) right;
        final IBlockVector<ArrayIntegerVector> lft = (IBlockVector<ArrayIntegerVector>) left;

        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);

        final ArrayIntegerVector lftBlock = lft.getBlock();
        final long lftPosition = lft.getPosition();
        // Fast path: block and position are read once with the plain getters. If validateBlock
        // rejects them, the whole call goes to slowApplyAsInt, which repeats the casts and index
        // check and then spins on the volatile getters.
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            slowApplyAsInt(left, right, operator);
            return;
        }

        final int[] rghtArray = rght.getUnderlying();
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

        for (int i = 0; i < rghtLen; i++) {
            applyOperation(i, operator, rghtArray, lftBlock, lftBlockAddr);
        }
    }

    /**
     * This method is an unsupported operation for this binding.
     */
    @Override
    public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
        throw new UnsupportedOperationException(
                "This method is not implemented for this class " + this.getClass().getName());
    }

    /**
     * This method is an unsupported operation for this binding.
     */
    @Override
    public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
        throw new UnsupportedOperationException(
                "This method is not implemented for this class " + this.getClass().getName());
    }

    /**
     * This method is an unsupported operation for this binding.
     */
    @Override
    public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
        throw new UnsupportedOperationException(
                "This method is not implemented for this class " + this.getClass().getName());
    }

    /**
     * Called by applyAsInt after a plain read of block and position fails validation. It does the
     * same per-cell work, but first waits on the volatile getters until they give a valid pair.
     */
    protected void slowApplyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
        final ArrayIntegerVector rght = (ArrayIntegerVector) right;
        final IBlockVector<ArrayIntegerVector> lft = (IBlockVector<ArrayIntegerVector>) left;

        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);

        ArrayIntegerVector lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
                // keep spinning
            }
        }

        final int[] rghtArray = rght.getUnderlying();
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

        for (int i = 0; i < rghtLen; i++) {
            applyOperation(i, operator, rghtArray, lftBlock, lftBlockAddr);
        }
    }

    /**
     * Reads the current left cell, passes it and right element i to the operator, and writes the
     * result back to the same cell as a separate call. Argument order matters: left 10, right 3
     * with (a, b) -> a - b stores 7.
     */
    public static void applyOperation(final int i, final IntBinaryOperator operator, final int[] rghtArray, final ArrayIntegerVector lftBlock, final int lftBlockAddr) {
        lftBlock.writeInt(
                lftBlockAddr + i,
                operator.applyAsInt(
                        lftBlock.readInt(lftBlockAddr + i),
                        rghtArray[i]
                )
        );
    }
}
