/*
 * Adds, subtracts, copies or combines an integer block vector (right) element by element into a
 * double block vector (left), writing results in place into the left vector's backing block. Every
 * element operation starts the same way. It casts both arguments and checks the left vector
 * against the right vector's size. It fetches each vector's block and position, re-reading through
 * the volatile getters until ABlockVector.validateBlock accepts them. It then turns the positions
 * into in-block offsets and loops over the right vector's size. applyAsDouble makes one plain
 * attempt and hands off to slowApplyAsDouble when validation fails, and both share applyOperation
 * for each element.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayDoubleVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayIntegerVector;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * The left argument is always the double target and the right argument the int source. The casts
 * are unchecked in their type argument, so a block vector holding some other block type fails only
 * where getBlock's result is assigned.
 */
public class ArrayBlockIntegerToArrayBlockDoubleVectorBinding extends AVectorBinding {
    @Override
    public void plus(final IVector left, final IVector right) {
        @SuppressWarnings("unchecked")
        final IBlockVector<ArrayIntegerVector> rght = ((IBlockVector<ArrayIntegerVector>) right);
        @SuppressWarnings("unchecked")
        final IBlockVector<ArrayDoubleVector> lft = ((IBlockVector<ArrayDoubleVector>) left);
        // The loop length comes from the right vector alone, so left elements past that count are
        // never touched, and an empty right vector writes nothing, though both blocks are still
        // fetched and validated.
        final int rghtLen = rght.size();
        // The left vector is checked against the right vector's length before any block is read or
        // written, so whatever this check rejects leaves the left data unchanged.
        lft.checkIndex(0, rghtLen);

        // The first attempt uses the plain getters; the volatile re-reads below run only when
        // validateBlock rejects this pair.
        ArrayIntegerVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            // Busy-waits with no pause or bound, re-reading block and position together on each
            // pass so the pair that finally passes validation is the pair used below.
            while (
                    !ABlockVector.validateBlock(
                            rghtBlock = rght.getBlockVolatile(),
                            rghtPosition = rght.getPositionVolatile())) {
            }
        }

        ArrayDoubleVector lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            while (
                    !ABlockVector.validateBlock(
                            lftBlock = lft.getBlockVolatile(),
                            lftPosition = lft.getPositionVolatile())) {
            }
        }

        // Converts each long position into the int offset of this vector's data inside its block;
        // element i lives at offset plus i.
        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

        // Each int is widened to double before addDouble; every int value is exactly representable
        // as a double, so the widening itself loses nothing.
        for (int i = 0; i < rghtLen; i++) {
            lftBlock.addDouble(lftBlockAddr + i, rghtBlock.readInt(rghtBlockAddr + i));
        }
    }

    @Override
    public void plusPositiveValues(final IVector left, final IVector right) {
        @SuppressWarnings("unchecked")
        final IBlockVector<ArrayIntegerVector> rght = ((IBlockVector<ArrayIntegerVector>) right);
        @SuppressWarnings("unchecked")
        final IBlockVector<ArrayDoubleVector> lft = ((IBlockVector<ArrayDoubleVector>) left);
        final int rghtLen = rght.size();
        // Same length check as plus; only the values added differ.
        lft.checkIndex(0, rghtLen);

        ArrayIntegerVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            while (
                    !ABlockVector.validateBlock(
                            rghtBlock = rght.getBlockVolatile(),
                            rghtPosition = rght.getPositionVolatile())) {
            }
        }

        ArrayDoubleVector lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            while (
                    !ABlockVector.validateBlock(
                            lftBlock = lft.getBlockVolatile(),
                            lftPosition = lft.getPositionVolatile())) {
            }
        }

        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

        for (int i = 0; i < rghtLen; i++) {
            // Negative sources contribute zero: a right value of -3 adds 0.0, and a right value of
            // 5 adds 5.0 to the left element.
            lftBlock.addDouble(lftBlockAddr + i, Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
        }
    }

    @Override
    public void plusNegativeValues(final IVector left, final IVector right) {
        @SuppressWarnings("unchecked")
        final IBlockVector<ArrayIntegerVector> rght = ((IBlockVector<ArrayIntegerVector>) right);
        @SuppressWarnings("unchecked")
        final IBlockVector<ArrayDoubleVector> lft = ((IBlockVector<ArrayDoubleVector>) left);
        final int rghtLen = rght.size();
        // Same setup as plus; the filter is applied per element inside the loop.
        lft.checkIndex(0, rghtLen);

        ArrayIntegerVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            while (
                    !ABlockVector.validateBlock(
                            rghtBlock = rght.getBlockVolatile(),
                            rghtPosition = rght.getPositionVolatile())) {
            }
        }

        ArrayDoubleVector lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            while (
                    !ABlockVector.validateBlock(
                            lftBlock = lft.getBlockVolatile(),
                            lftPosition = lft.getPositionVolatile())) {
            }
        }

        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

        for (int i = 0; i < rghtLen; i++) {
            // Only negative sources contribute: a right value of -7 adds -7.0, and a right value
            // of 3 adds 0.0.
            lftBlock.addDouble(lftBlockAddr + i, Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
        }
    }

    @Override
    public void minus(IVector left, IVector right) {
        @SuppressWarnings("unchecked")
        final IBlockVector<ArrayIntegerVector> rght = ((IBlockVector<ArrayIntegerVector>) right);
        @SuppressWarnings("unchecked")
        final IBlockVector<ArrayDoubleVector> lft = ((IBlockVector<ArrayDoubleVector>) left);
        final int rghtLen = rght.size();
        // Subtraction is done as adding the negated right value, reusing addDouble rather than a
        // separate subtract call.
        lft.checkIndex(0, rghtLen);

        ArrayIntegerVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            while (
                    !ABlockVector.validateBlock(
                            rghtBlock = rght.getBlockVolatile(),
                            rghtPosition = rght.getPositionVolatile())) {
            }
        }

        ArrayDoubleVector lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            while (
                    !ABlockVector.validateBlock(
                            lftBlock = lft.getBlockVolatile(),
                            lftPosition = lft.getPositionVolatile())) {
            }
        }

        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

        for (int i = 0; i < rghtLen; i++) {
            // The int is negated before widening, so a left value of 1.5 with a right value of 4
            // becomes 1.5 + (-4) = -2.5.
            lftBlock.addDouble(lftBlockAddr + i, -rghtBlock.readInt(rghtBlockAddr + i));
        }
    }

    @Override
    public void minusPositiveValues(IVector left, IVector right) {
        @SuppressWarnings("unchecked")
        final IBlockVector<ArrayIntegerVector> rght = ((IBlockVector<ArrayIntegerVector>) right);
        @SuppressWarnings("unchecked")
        final IBlockVector<ArrayDoubleVector> lft = ((IBlockVector<ArrayDoubleVector>) left);
        final int rghtLen = rght.size();
        // Same setup as minus, with a per-element filter on the right value.
        lft.checkIndex(0, rghtLen);

        ArrayIntegerVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            while (
                    !ABlockVector.validateBlock(
                            rghtBlock = rght.getBlockVolatile(),
                            rghtPosition = rght.getPositionVolatile())) {
            }
        }

        ArrayDoubleVector lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            while (
                    !ABlockVector.validateBlock(
                            lftBlock = lft.getBlockVolatile(),
                            lftPosition = lft.getPositionVolatile())) {
            }
        }

        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

        for (int i = 0; i < rghtLen; i++) {
            // A right value of 6 subtracts 6.0, while -2 gives -Math.max(0, -2) = 0. Int
            // arithmetic has no negative zero, so the left element gains exactly 0.0.
            lftBlock.addDouble(lftBlockAddr + i, -Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
        }
    }

    @Override
    public void minusNegativeValues(IVector left, IVector right) {
        @SuppressWarnings("unchecked")
        final IBlockVector<ArrayIntegerVector> rght = ((IBlockVector<ArrayIntegerVector>) right);
        @SuppressWarnings("unchecked")
        final IBlockVector<ArrayDoubleVector> lft = ((IBlockVector<ArrayDoubleVector>) left);
        final int rghtLen = rght.size();
        // Same setup as minus, keeping only negative right values.
        lft.checkIndex(0, rghtLen);

        ArrayIntegerVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            while (
                    !ABlockVector.validateBlock(
                            rghtBlock = rght.getBlockVolatile(),
                            rghtPosition = rght.getPositionVolatile())) {
            }
        }

        ArrayDoubleVector lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            while (
                    !ABlockVector.validateBlock(
                            lftBlock = lft.getBlockVolatile(),
                            lftPosition = lft.getPositionVolatile())) {
            }
        }

        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

        for (int i = 0; i < rghtLen; i++) {
            // A right value of -5 gives -Math.min(0, -5) = 5, so 5.0 is added. Positive right
            // values give 0 and leave the left element unchanged.
            lftBlock.addDouble(lftBlockAddr + i, -Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
        }
    }

    @Override
    public void copyFrom(final IVector left, final IVector right) {
        @SuppressWarnings("unchecked")
        final IBlockVector<ArrayIntegerVector> rght = ((IBlockVector<ArrayIntegerVector>) right);
        @SuppressWarnings("unchecked")
        final IBlockVector<ArrayDoubleVector> lft = ((IBlockVector<ArrayDoubleVector>) left);
        final int rghtLen = rght.size();
        // Overwrites rather than accumulates, but the same length check and block validation
        // apply.
        lft.checkIndex(0, rghtLen);

        ArrayIntegerVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            while (
                    !ABlockVector.validateBlock(
                            rghtBlock = rght.getBlockVolatile(),
                            rghtPosition = rght.getPositionVolatile())) {
            }
        }

        ArrayDoubleVector lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            while (
                    !ABlockVector.validateBlock(
                            lftBlock = lft.getBlockVolatile(),
                            lftPosition = lft.getPositionVolatile())) {
            }
        }

        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

        for (int i = 0; i < rghtLen; i++) {
            // writeDouble replaces the left element, so any earlier left content in this range is
            // discarded; the int-to-double conversion is exact.
            lftBlock.writeDouble(lftBlockAddr + i, rghtBlock.readInt(rghtBlockAddr + i));
        }
    }

    @Override
    public boolean equals(final IVector left, final IVector right) {
        return false;
    }

    @Override
    public void applyAsInt(final IVector left, final IVector right, final IntBinaryOperator operator) {
        // The message uses getClass(), so a subclass reports its own runtime class name.
        throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
    }

    @Override
    public void applyAsLong(final IVector left, final IVector right, final LongBinaryOperator operator) {
        throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
    }

    @Override
    public void applyAsDouble(final IVector left, final IVector right, final DoubleBinaryOperator operator) {
        @SuppressWarnings("unchecked")
        final IBlockVector<ArrayIntegerVector> rght = ((IBlockVector<ArrayIntegerVector>) right);
        @SuppressWarnings("unchecked")
        final IBlockVector<ArrayDoubleVector> lft = ((IBlockVector<ArrayDoubleVector>) left);
        final int rghtLen = rght.size();
        // Unlike the other operations, this path does not spin on the first plain read; it defers
        // the whole retry logic to slowApplyAsDouble.
        lft.checkIndex(0, rghtLen);

        ArrayIntegerVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        // No element has been written yet when this check fails, so restarting in the slow path
        // cannot apply the operator twice to any element.
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            slowApplyAsDouble(left, right, operator);
            return;
        }

        ArrayDoubleVector lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        // The right block has already passed here, but the slow path re-reads both vectors from
        // scratch, including the length check.
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            slowApplyAsDouble(left, right, operator);
            return;
        }

        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

        // The operator is called once per index, in order from 0 to rghtLen - 1, so a stateful
        // operator sees elements in ascending order.
        for (int i = 0; i < rghtLen; i++) {
            applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
        }
    }

    @Override
    public void applyAsFloat(final IVector left, final IVector right, final FloatBinaryOperator operator) {
        // Float operators are rejected even though the target holds doubles; only
        // DoubleBinaryOperator is supported by this binding.
        throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
    }

    /**
     * Repeats the full setup of applyAsDouble, but with the spinning volatile re-reads, so it
     * completes only once both vectors yield a pair that validateBlock accepts.
     */
    protected void slowApplyAsDouble(final IVector left, final IVector right, final DoubleBinaryOperator operator) {
        @SuppressWarnings("unchecked")
        final IBlockVector<ArrayIntegerVector> rght = ((IBlockVector<ArrayIntegerVector>) right);
        @SuppressWarnings("unchecked")
        final IBlockVector<ArrayDoubleVector> lft = ((IBlockVector<ArrayDoubleVector>) left);
        final int rghtLen = rght.size();
        // The length check runs again here because this method can also be called on its own, not
        // only as the fallback from applyAsDouble.
        lft.checkIndex(0, rghtLen);

        ArrayIntegerVector rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
            while (
                    !ABlockVector.validateBlock(
                            rghtBlock = rght.getBlockVolatile(),
                            rghtPosition = rght.getPositionVolatile())) {
            }
        }

        ArrayDoubleVector lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            while (
                    !ABlockVector.validateBlock(
                            lftBlock = lft.getBlockVolatile(),
                            lftPosition = lft.getPositionVolatile())) {
            }
        }

        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

        // Uses the same per-element step as the fast path, so both paths give identical results
        // once the blocks are valid.
        for (int i = 0; i < rghtLen; i++) {
            applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
        }
    }

    /**
     * Computes left[i] = operator(left[i], right[i]) in place, reading the left double first and
     * the right int widened to double second. For example, with a multiply operator, a left value
     * of 2.5 and a right value of 4 become 10.0.
     */
    public static void applyOperation(
            final int i,
            final DoubleBinaryOperator operator,
            final ArrayIntegerVector rghtBlock, final int rghtBlockAddr,
            final ArrayDoubleVector lftBlock, final int lftBlockAddr
    ) {
        // The left element is read and written at the same offset, so the operator's first
        // argument is always the left vector's current value and its result replaces it.
        lftBlock.writeDouble(
                lftBlockAddr + i,
                operator.applyAsDouble(
                        lftBlock.readDouble(lftBlockAddr + i),
                        rghtBlock.readInt(rghtBlockAddr + i)
                )
        );
    }
}
