/*
 * Applies element-wise arithmetic, copy and long operators from a plain int array vector onto a
 * block-backed long vector, changing the left block in place. Each working method casts right to
 * ArrayIntegerVector and left to IBlockVector over ArrayLongVector, runs the left index check with
 * 0 and the right length, and settles on a block and position pair that ABlockVector.validateBlock
 * accepts. Right element i lands in block cell getBlockPosition(position) + i, and each int is
 * widened to long on the way in. The int, double and float apply methods throw
 * UnsupportedOperationException.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayIntegerVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayLongVector;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Specific binding that optimize operations between {@link ArrayIntegerVector} to {@link ArrayBlockLongVector}.
 */
public class ArrayIntegerToArrayBlockLongVectorBinding extends AVectorBinding {
    /**
     * Adds right element i, widened from int to long, to left cell base + i with addLong. The loop
     * length is the right vector's size.
     */
    @Override
    public void plus(IVector left, IVector right) {
        // A right vector that is not an ArrayIntegerVector fails here with ClassCastException
        // before any work is done. A left block that is not an ArrayLongVector fails when
        // getBlock's result is assigned below.
        final ArrayIntegerVector rght = (ArrayIntegerVector) right;
        final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;

        final int rghtLen = rght.size();
        // The bounds are checked with the right length before the block is looked up, so if this
        // throws, no cell has been touched.
        lft.checkIndex(0, rghtLen);

        ArrayLongVector lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        // Only if the first plain read fails validation does the code spin on the volatile
        // getters. Block and position are assigned together in each test, so the pair that ends
        // the loop is the pair used below. There is no pause or retry limit.
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
                // keep spinning
            }
        }

        final int[] rghtArray = rght.getUnderlying();
        // getBlockPosition maps the long position to the int base cell inside the block; e.g. base
        // 8 with a 4-element right vector changes cells 8 to 11.
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
        for (int i = 0; i < rghtLen; i++) {
            lftBlock.addLong(lftBlockAddr + i, rghtArray[i]);
        }
    }

    @Override
    public void plusPositiveValues(IVector left, IVector right) {
        final ArrayIntegerVector rght = (ArrayIntegerVector) right;
        final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;

        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);

        ArrayLongVector lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
                // keep spinning
            }
        }

        final int[] rghtArray = rght.getUnderlying();
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
        for (int i = 0; i < rghtLen; i++) {
            // The value is clamped to 0 as an int and then widened: right {-7, 2} adds 0L and 2L.
            lftBlock.addLong(lftBlockAddr + i, Math.max(0, rghtArray[i]));
        }
    }

    @Override
    public void plusNegativeValues(IVector left, IVector right) {
        final ArrayIntegerVector rght = (ArrayIntegerVector) right;
        final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;

        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);

        ArrayLongVector lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
                // keep spinning
            }
        }

        final int[] rghtArray = rght.getUnderlying();
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
        for (int i = 0; i < rghtLen; i++) {
            // Keeps only negatives: right {-7, 2} adds -7L and 0L.
            lftBlock.addLong(lftBlockAddr + i, Math.min(0, rghtArray[i]));
        }
    }

    @Override
    public void minus(IVector left, IVector right) {
        final ArrayIntegerVector rght = (ArrayIntegerVector) right;
        final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;

        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);

        ArrayLongVector lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
                // keep spinning
            }
        }

        final int[] rghtArray = rght.getUnderlying();
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
        for (int i = 0; i < rghtLen; i++) {
            // Subtraction is expressed as addLong of the negated right value.
            lftBlock.addLong(lftBlockAddr + i, -rghtArray[i]);
        }
    }

    @Override
    public void minusPositiveValues(IVector left, IVector right) {
        final ArrayIntegerVector rght = (ArrayIntegerVector) right;
        final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;

        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);

        ArrayLongVector lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
                // keep spinning
            }
        }

        final int[] rghtArray = rght.getUnderlying();
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
        for (int i = 0; i < rghtLen; i++) {
            // Right {-7, 2} lowers the cells by 0 and 2.
            lftBlock.addLong(lftBlockAddr + i, -Math.max(0, rghtArray[i]));
        }
    }

    @Override
    public void minusNegativeValues(IVector left, IVector right) {
        final ArrayIntegerVector rght = (ArrayIntegerVector) right;
        final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;

        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);

        ArrayLongVector lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
                // keep spinning
            }
        }

        final int[] rghtArray = rght.getUnderlying();
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
        for (int i = 0; i < rghtLen; i++) {
            // Right {-7, 2} raises the cells by 7 and 0.
            lftBlock.addLong(lftBlockAddr + i, -Math.min(0, rghtArray[i]));
        }
    }

    @Override
    public void copyFrom(IVector left, IVector right) {
        final ArrayIntegerVector rght = (ArrayIntegerVector) right;
        final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;

        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);

        ArrayLongVector lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
                // keep spinning
            }
        }

        final int[] rghtArray = rght.getUnderlying();
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

        for (int i = 0; i < rghtLen; i++) {
            // Replaces the long cell with the widened int and discards the earlier left value;
            // e.g. -1 is stored as -1L.
            lftBlock.writeLong(lftBlockAddr + i, rghtArray[i]);
        }
    }

    @Override
    public boolean equals(IVector left, IVector right) {
        return false;
    }

    /**
     * This method is an unsupported operation for this binding.
     */
    @Override
    public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
        throw new UnsupportedOperationException(
                "This method is not implemented for this class " + this.getClass().getName());
    }

    /**
     * Runs the operator per cell, with the current long cell as the first argument and the widened
     * right int as the second. The result replaces the cell.
     */
    @Override
    public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
        final ArrayIntegerVector rght = (ArrayIntegerVector) right;
        final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;

        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);

        // These are final, unlike in the other methods, because a failed check hands off to the
        // slow path instead of reading again here.
        final ArrayLongVector lftBlock = lft.getBlock();
        final long lftPosition = lft.getPosition();
        // A valid first plain read goes straight to the loop below. Otherwise slowApplyAsLong
        // repeats the casts and index check and then waits on the volatile getters.
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            slowApplyAsLong(left, right, operator);
            return;
        }

        // The right vector's backing int array is read directly, and only its first rghtLen
        // entries are visited.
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
     * Used by applyAsLong when the plain read of block and position does not validate. It runs the
     * same per-cell loop after spinning until validateBlock accepts a pair from the volatile
     * getters.
     */
    protected void slowApplyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
        final ArrayIntegerVector rght = (ArrayIntegerVector) right;
        final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;

        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);

        ArrayLongVector lftBlock = lft.getBlock();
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
     * The cell is read and written in two separate calls on the block, and the right int is
     * widened to long for the operator; e.g. cell 5L, right 3 and (a, b) -> a * b stores 15L.
     */
    public static void applyOperation(final int i, final LongBinaryOperator operator, final int[] rghtArray, final ArrayLongVector lftBlock, final int lftBlockAddr) {
        lftBlock.writeLong(
                lftBlockAddr + i,
                operator.applyAsLong(
                        lftBlock.readLong(lftBlockAddr + i),
                        rghtArray[i]
                )
        );
    }
}
