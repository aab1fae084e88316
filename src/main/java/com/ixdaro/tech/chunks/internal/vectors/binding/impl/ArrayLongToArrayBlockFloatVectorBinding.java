/*
 * Combines a long-array vector (right) element by element into a window of a block-backed float
 * vector (left), starting at left's offset inside its current block. Every operation casts both
 * arguments, checks left's index range from 0 over right's size, and reads left's block and
 * position. If validateBlock rejects them, it rereads both through the volatile getters until a
 * valid pair appears. It then writes, adds or applies an operator at the in-block offset from
 * getBlockPosition plus i. applyAsFloat tries the plain reads once and passes the whole call to
 * slowApplyAsFloat if they fail; the int, long and double operator variants throw, and equals
 * returns false.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayFloatVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayLongVector;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

public class ArrayLongToArrayBlockFloatVectorBinding extends AVectorBinding {

    @Override
    public void copyFrom(IVector left, IVector right){
        // Any other vector kinds make these casts throw ClassCastException; left is a raw
        // IBlockVector, so the ArrayFloatVector block type goes unchecked.
        ArrayLongVector rght = (ArrayLongVector) right;
        IBlockVector<ArrayFloatVector> lft = (IBlockVector) left;
        int rghtLen = rght.size();
        // The range from 0 over right's length is checked on left before anything is read or
        // written; an empty right gives rghtLen 0 and no writes.
        lft.checkIndex(0, rghtLen);
        ArrayFloatVector lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        // Block and position are first read with plain getters; if they fail validateBlock
        // together, both are reread via the volatile getters in an unbounded loop until a pair
        // validates.
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            do {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();
            } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
        }

        long[] rghtArray = rght.getUnderlying();

        // Right element i goes to the block offset plus i; with offset 4 and rghtLen 2, slots 4
        // and 5 are written.
        int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
        for (int i = 0; i < rghtLen; i++) {
            // Long to float widening keeps only 24 bits of precision, so 16777217 (2^24 + 1) is
            // stored as 16777216.
            lftBlock.writeFloat(lftBlockAddr + i, rghtArray[i]);
        }
    }

    @Override
    public boolean equals(IVector left, IVector right) {
       // Reports false for any two vectors, without comparing them.
       return false;
    }

    @Override
    public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
        throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
    }

    @Override
    public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
        throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
    }

    @Override
    public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
        throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
    }

    @Override
    public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
        ArrayLongVector rght = (ArrayLongVector) right;
        IBlockVector<ArrayFloatVector> lft = (IBlockVector) left;
        int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);
        ArrayFloatVector lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        // If the first plain read doesn't validate, the whole call, with its cast and index check,
        // is redone by slowApplyAsFloat and nothing is written here.
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            slowApplyAsFloat(left, right, operator);
            return;
        }

        long[] rghtArray = rght.getUnderlying();

        int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
        for (int i = 0; i < rghtLen; i++) {
            applyOperation(i, operator, rghtArray, lftBlock, lftBlockAddr);
        }
    }

    /**
     * Mirrors applyAsFloat, except that it loops on the volatile getters until the block and
     * position validate rather than delegating.
     */
    protected void slowApplyAsFloat(IVector left, IVector right, FloatBinaryOperator operator){
        ArrayLongVector rght = (ArrayLongVector) right;
        IBlockVector<ArrayFloatVector> lft = (IBlockVector) left;
        int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);
        ArrayFloatVector lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            do {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();
            } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
        }

        long[] rghtArray = rght.getUnderlying();

        int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
        for (int i = 0; i < rghtLen; i++) {
            applyOperation(i, operator, rghtArray, lftBlock, lftBlockAddr);
        }
    }

    /**
     * Reads the float at offset plus i, hands it to the operator as first argument with the right
     * long as second, and stores the result in the same slot; a product operator on left 2.0 and
     * right 3 gives 6.0.
     */
    public static void applyOperation(int i, FloatBinaryOperator operator, long[] rghtArray,
                                      ArrayFloatVector lftBlock,
                                      int lftBlockAddr){
        lftBlock.writeFloat(lftBlockAddr + i, operator.applyAsFloat(lftBlock.readFloat(lftBlockAddr + i), rghtArray[i]));
    }

    @Override
    public void plus(IVector left, IVector right) {
        ArrayLongVector rght = (ArrayLongVector) right;
        IBlockVector<ArrayFloatVector> lft = (IBlockVector) left;
        int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);
        ArrayFloatVector lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            do {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();
            } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
        }

        long[] rghtArray = rght.getUnderlying();

        int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
        for (int i = 0; i < rghtLen; i++) {
            // Adds the right long to the slot, converted to float, so values above 2^24 can lose
            // low digits.
            lftBlock.addFloat(lftBlockAddr + i, rghtArray[i]);
        }
    }

    @Override
    public void plusPositiveValues(IVector left, IVector right) {
        ArrayLongVector rght = (ArrayLongVector) right;
        IBlockVector<ArrayFloatVector> lft = (IBlockVector) left;
        int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);
        ArrayFloatVector lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            do {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();
            } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
        }

        long[] rghtArray = rght.getUnderlying();

        int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
        for (int i = 0; i < rghtLen; i++) {
            // Negative right values are clamped to 0 by Math.max with 0L, so 7 adds 7.0 and -4
            // adds 0.0.
            lftBlock.addFloat(lftBlockAddr + i, Math.max(0L, rghtArray[i] ) );
        }
    }

    @Override
    public void plusNegativeValues(IVector left, IVector right) {
        ArrayLongVector rght = (ArrayLongVector) right;
        IBlockVector<ArrayFloatVector> lft = (IBlockVector) left;
        int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);
        ArrayFloatVector lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            do {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();
            } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
        }

        long[] rghtArray = rght.getUnderlying();

        int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
        for (int i = 0; i < rghtLen; i++) {
            // Math.min(0, long) promotes 0 to long; positives become 0, so 7 adds 0.0 and -4 adds
            // -4.0.
            lftBlock.addFloat(lftBlockAddr + i, Math.min(0, rghtArray[i] ) );
        }
    }

    @Override
    public void minus(IVector left, IVector right) {
        ArrayLongVector rght = (ArrayLongVector) right;
        IBlockVector<ArrayFloatVector> lft = (IBlockVector) left;
        int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);
        ArrayFloatVector lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            do {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();
            } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
        }

        long[] rghtArray = rght.getUnderlying();

        int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
        for (int i = 0; i < rghtLen; i++) {
            // Negation is done on the long before conversion to float; right 5 adds -5.0, and
            // Long.MIN_VALUE stays Long.MIN_VALUE after negation.
            lftBlock.addFloat(lftBlockAddr + i, -rghtArray[i]);
        }
    }

    @Override
    public void minusPositiveValues(IVector left, IVector right) {
        ArrayLongVector rght = (ArrayLongVector) right;
        IBlockVector<ArrayFloatVector> lft = (IBlockVector) left;
        int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);
        ArrayFloatVector lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            do {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();
            } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
        }

        long[] rghtArray = rght.getUnderlying();

        int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
        for (int i = 0; i < rghtLen; i++) {
            // Only positive right values are subtracted: 7 adds -7.0, while -4 clamps to 0L, whose
            // negation is still 0, adding 0.0.
            lftBlock.addFloat(lftBlockAddr + i, -Math.max(0L, rghtArray[i] ) );
        }
    }

    @Override
    public void minusNegativeValues(IVector left, IVector right) {
        ArrayLongVector rght = (ArrayLongVector) right;
        IBlockVector<ArrayFloatVector> lft = (IBlockVector) left;
        int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);
        ArrayFloatVector lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            do {
                lftBlock = lft.getBlockVolatile();
                lftPosition = lft.getPositionVolatile();
            } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
        }

        long[] rghtArray = rght.getUnderlying();

        int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
        for (int i = 0; i < rghtLen; i++) {
            // Only negative right values are subtracted: -4 becomes 4 and adds 4.0, and 7 clamps
            // to 0 and adds 0.0.
            lftBlock.addFloat(lftBlockAddr + i, -Math.min(0L, rghtArray[i] ) );
        }
    }
}
