/*
 * Adds, subtracts, copies or combines the int elements of a right-hand vector into a
 * long-array-backed left vector, in place. Every implemented operation follows the same path: take
 * a fence, view the right side as a random-access vector, take the left side's backing long array,
 * check the left side against the right side's length, then loop over that many indices. Each
 * right value is read with readInt and widened to long before it touches the left array. Left
 * elements at or beyond the right side's length are never written.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.api.vectors.impl.AVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayLongVector;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

public class DirectIntegerToArrayLongVectorBinding extends AVectorBinding {

    @Override
    public void plus(IVector left, IVector right) {
        // The fence is released in finally only when acquireFence returned non-null, so an
        // exception from a cast, the index check or the loop still releases it.
        final Object fence = acquireFence();
        try {

            // Each right element is fetched through readInt(i) on this random-access view.
            final AVector rght = (AVector) right.toRandomAccessVector();

            // Left must really be an ArrayLongVector, because the loop writes straight into its
            // backing array; any other type fails this cast with ClassCastException before
            // anything is written.
            final ArrayLongVector lft = (ArrayLongVector) left;

            final int rghtLen = rght.size();
            // The right side's length decides how many elements are touched, so left is checked
            // against that length before the first write.
            lft.checkIndex(0, rghtLen);

            // The loop writes into this array directly rather than through the vector, so each
            // result lands in the left vector's own storage.
            final long[] lftArray = lft.getUnderlying();
            for (int i = 0; i < rghtLen; i++) {
                // The int is widened to long before the add, so the sum is formed in long
                // arithmetic; for example left 5 and right -3 give 2.
                lftArray[i] += rght.readInt(i);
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

            final AVector rght = (AVector) right.toRandomAccessVector();

            final ArrayLongVector lft = (ArrayLongVector) left;

            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);

            final long[] lftArray = lft.getUnderlying();
            for (int i = 0; i < rghtLen; i++) {
                // Only positive right values are added, because negatives are clamped to 0; left 5
                // with right -3 stays 5, while right 4 gives 9.
                lftArray[i] += Math.max(0, rght.readInt(i));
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

            final AVector rght = (AVector) right.toRandomAccessVector();

            final ArrayLongVector lft = (ArrayLongVector) left;

            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);

            final long[] lftArray = lft.getUnderlying();
            for (int i = 0; i < rghtLen; i++) {
                // Only negative right values are added, because positives are clamped to 0; left 5
                // with right -3 gives 2, while right 4 leaves 5.
                lftArray[i] += Math.min(0, rght.readInt(i));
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

            final AVector rght = (AVector) right.toRandomAccessVector();

            final ArrayLongVector lft = (ArrayLongVector) left;

            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);

            final long[] lftArray = lft.getUnderlying();
            for (int i = 0; i < rghtLen; i++) {
                lftArray[i] -= rght.readInt(i);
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

            final AVector rght = (AVector) right.toRandomAccessVector();

            final ArrayLongVector lft = (ArrayLongVector) left;

            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);

            final long[] lftArray = lft.getUnderlying();
            for (int i = 0; i < rghtLen; i++) {
                // Only positive right values are subtracted; left 5 with right 4 gives 1, while
                // right -3 leaves 5.
                lftArray[i] -= Math.max(0, rght.readInt(i));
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

            final AVector rght = (AVector) right.toRandomAccessVector();

            final ArrayLongVector lft = (ArrayLongVector) left;

            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);

            final long[] lftArray = lft.getUnderlying();
            for (int i = 0; i < rghtLen; i++) {
                // Subtracting min(0, v) removes only negative values, which raises the left value;
                // left 5 with right -3 gives 8, while right 4 leaves 5.
                lftArray[i] -= Math.min(0, rght.readInt(i));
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

            final AVector rght = (AVector) right.toRandomAccessVector();

            final ArrayLongVector lft = (ArrayLongVector) left;

            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);

            final long[] lftArray = lft.getUnderlying();
            for (int i = 0; i < rghtLen; i++) {
                // Each int is widened and stored, overwriting the first rghtLen left elements;
                // later left elements keep their old values.
                lftArray[i] = rght.readInt(i);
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

    /**
     * Each left element becomes operator(left, right), with the right int widened to long, through
     * applyOperation.
     */
    @Override
    public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
        final Object fence = acquireFence();
        try {

            final AVector rght = (AVector) right.toRandomAccessVector();

            final ArrayLongVector lft = (ArrayLongVector) left;

            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);

            final long[] lftArray = lft.getUnderlying();
            for (int i = 0; i < rghtLen; i++) {
                applyOperation(i, operator, rght, lftArray);
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    @Override
    public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
        throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
    }

    @Override
    public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
        throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
    }

    /**
     * Does the same work as applyAsLong, with the same fence, cast and length check.
     */
    protected void slowApplyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
        final Object fence = acquireFence();
        try {

            final AVector rght = (AVector) right.toRandomAccessVector();

            final ArrayLongVector lft = (ArrayLongVector) left;

            final int rghtLen = rght.size();
            lft.checkIndex(0, rghtLen);

            final long[] lftArray = lft.getUnderlying();
            for (int i = 0; i < rghtLen; i++) {
                applyOperation(i, operator, rght, lftArray);
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    /**
     * Reads the left long at i, applies the operator with the right int at i, and writes the
     * result back to the same slot; for example, with Math::max, left 7 and right 9 store 9.
     */
    public static void applyOperation(int i, LongBinaryOperator operator, IVector rght, long[] lftArray) {
        lftArray[i] = operator.applyAsLong(lftArray[i], rght.readInt(i));
    }
}
