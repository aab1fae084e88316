/*
 * Keeps an int vector as a range of a shared block, reached through a packed block id and offset
 * decoded with Bits.unpack1 and Bits.unpack2. Under a fence, each direct method uses the block at
 * offset plus index when the block's id matches the packed id, and otherwise falls back to an
 * inherited slow method. Reads widen from int to long, float or double, and the quantile methods
 * widen the block's int quantile the same way. Sorting and cloning copy values into a heap int
 * array, and sub-vectors are IntegerFixedBlockVector.
 */
package com.ixdaro.tech.chunks.internal.vectors.block.impl;

import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.ITransientVector;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlock;
import com.ixdaro.tech.core.internal.index.Bits;

import java.util.Arrays;

/**
 * Implementation of {@link IVector} on primitive integers.
 *
 * @param <B> Block of this vector.
 */
public class IntegerBlockVector<B extends IBlock> extends ABlockVector<B> {

    public IntegerBlockVector(B block, int position, int length) {
        super(block, position, length);
    }

    /**
     * Values are copied out and sorted ascending in a new array, so the block keeps its order.
     */
    @Override
    public ITransientVector sort() {
        // read fence
        final Object fence = acquireFence();
        try {
            final int[] a = toIntArray();
            Arrays.sort(a);
            return ArrayVectorUtils.intVector(a);
        } finally {
            // clean up read fence
            releaseFence(fence);
        }
    }

    @Override
    public Integer read(int index) {
        return readInt(index);
    }

    /**
     * The index is checked first, then the id comparison picks block.readInt at offset plus index
     * or slowReadInt.
     */
    @Override
    public int readInt(int index) {
        // read fence
        final Object fence = acquireFence();
        try {
            checkIndex(index);
            B block = this.getBlock();
            long pos = this.position;
            if (block.getId() != Bits.unpack1(pos)) {
                return this.slowReadInt(index);
            }
            int position = Bits.unpack2(pos);
            return block.readInt(position + index);
        } finally {
            // clean up read fence
            releaseFence(fence);
        }
    }

    @Override
    public long readLong(int index) {
        return readInt(index);
    }

    /**
     * The int-to-float conversion can round above 2^24; for example 16777217 reads as 16777216.0.
     */
    @Override
    public float readFloat(int index) {
        return readInt(index);
    }

    @Override
    public double readDouble(int index) {
        return readInt(index);
    }

    /**
     * intValue truncates toward zero, so 2.9 is stored as 2 and -2.9 as -2. Non-Number values and
     * null are ignored.
     */
    @Override
    public void write(int index, Object value) {
        if (value instanceof Number number) {
            writeInt(index, number.intValue());
        }
    }

    /**
     * Same id check as readInt; on a mismatch slowWriteInt stores the value instead.
     */
    @Override
    public void writeInt(int index, int value) {
        // read fence
        final Object fence = acquireFence();
        try {
            checkIndex(index);
            B block = this.getBlock();
            long pos = this.position;
            if (block.getId() != Bits.unpack1(pos)) {
                this.slowWriteInt(index, value);
                return;
            }
            int position = Bits.unpack2(pos);
            block.writeInt(position + index, value);
        } finally {
            // clean up read fence
            releaseFence(fence);
        }
    }

    /**
     * The sum uses Java int arithmetic, so Integer.MAX_VALUE plus 1 wraps to Integer.MIN_VALUE.
     * Nested fences in readInt and writeInt sit inside the outer one.
     */
    @Override
    public void addInt(int position, int addedValue) {
        // read fence
        final Object fence = acquireFence();
        try {
            writeInt(position, readInt(position) + addedValue);
        } finally {
            // clean up read fence
            releaseFence(fence);
        }
    }

    /**
     * The range starting at 0 with the source's length is checked before the block's int[] write
     * at the vector's offset.
     */
    @Override
    public void copyFrom(int[] src) {
        // read fence
        final Object fence = acquireFence();
        try {
            checkIndex(0, src.length);
            B block = this.getBlock();
            long pos = this.position;
            if (block.getId() != Bits.unpack1(pos)) {
                this.slowWriteInt(src);
                return;
            }
            int position = Bits.unpack2(pos);
            block.write(position, src);
        } finally {
            // clean up read fence
            releaseFence(fence);
        }
    }

    /**
     * The destination length decides how many elements are checked and transferred from the
     * vector's start.
     */
    @Override
    public void copyTo(int[] dst) {
        // read fence
        final Object fence = acquireFence();
        try {
            checkIndex(0, dst.length);
            B block = this.getBlock();
            long pos = this.position;
            if (block.getId() != Bits.unpack1(pos)) {
                this.slowTransferInt(dst);
                return;
            }
            int position = Bits.unpack2(pos);
            block.transfer(position, dst);
        } finally {
            // clean up read fence
            releaseFence(fence);
        }
    }

    /**
     * The long[] transfer is done by the block, or by slowTransferLong on an id mismatch.
     */
    @Override
    public void copyTo(long[] dst) {
        // read fence
        final Object fence = acquireFence();
        try {
            checkIndex(0, dst.length);
            B block = this.getBlock();
            long pos = this.position;
            if (block.getId() != Bits.unpack1(pos)) {
                this.slowTransferLong(dst);
                return;
            }
            int position = Bits.unpack2(pos);
            block.transfer(position, dst);
        } finally {
            // clean up read fence
            releaseFence(fence);
        }
    }

    /**
     * Ints above 2^24 may be rounded when the block fills a float array.
     */
    @Override
    public void copyTo(float[] dst) {
        // read fence
        final Object fence = acquireFence();
        try {
            checkIndex(0, dst.length);
            B block = this.getBlock();
            long pos = this.position;
            if (block.getId() != Bits.unpack1(pos)) {
                this.slowTransferFloat(dst);
                return;
            }
            int position = Bits.unpack2(pos);
            block.transfer(position, dst);
        } finally {
            // clean up read fence
            releaseFence(fence);
        }
    }

    /**
     * Every int fits a double exactly, so this copy loses nothing.
     */
    @Override
    public void copyTo(double[] dst) {
        // read fence
        final Object fence = acquireFence();
        try {
            checkIndex(0, dst.length);
            B block = this.getBlock();
            long pos = this.position;
            if (block.getId() != Bits.unpack1(pos)) {
                this.slowTransferDouble(dst);
                return;
            }
            int position = Bits.unpack2(pos);
            block.transfer(position, dst);
        } finally {
            // clean up read fence
            releaseFence(fence);
        }
    }

    /**
     * Sub-vectors use a plain offset without a packed block id.
     */
    @Override
    protected IntegerFixedBlockVector<B> createVector(B block, int position, int length) {
        return new IntegerFixedBlockVector<>(block, position, length);
    }

    @Override
    public double average() {
        // read fence
        final Object fence = acquireFence();
        try {
            // The cast makes the division floating-point: a sum of 7 over length 2 gives 3.5, not
            // the integer result 3.
            return (double) sumInt() / length;
        } finally {
            // clean up read fence
            releaseFence(fence);
        }
    }

    /**
     * Delegates to the block over length elements from the offset, or to slowQuantileInt when the
     * ids differ.
     */
    @Override
    public int quantileInt(double r) {
        // read fence
        final Object fence = acquireFence();
        try {
            B block = this.getBlock();
            long pos = this.position;
            if (block.getId() != Bits.unpack1(pos)) {
                return this.slowQuantileInt(r);
            }
            int position = Bits.unpack2(pos);
            return block.quantileInt(position, length, r);
        } finally {
            // clean up read fence
            releaseFence(fence);
        }
    }

    /**
     * The int quantile widens without loss to long.
     */
    @Override
    public long quantileLong(double r) {
        return quantileInt(r);
    }

    @Override
    public float quantileFloat(double r) {
        // Widening to float may round quantiles above 2^24.
        return quantileInt(r);
    }

    @Override
    public double quantileDouble(double r) {
        return quantileInt(r);
    }

    /**
     * Reads length ints starting at the block and position given as arguments, which need not be
     * this vector's own offset.
     */
    @Override
    protected double squaredEuclideanDistance(B block, int position) {
        // read fence
        final Object fence = acquireFence();
        try {
            // Squares and the running sum are computed in double, so large elements do not wrap;
            // for example one element of 50000 squares to 2500000000.
            double s = 0;
            for (int i = 0; i < length; i++) {
                int a = block.readInt(position + i);
                s += (double) a * a;
            }
            return s;
        } finally {
            // clean up read fence
            releaseFence(fence);
        }
    }

    /**
     * The clone is built from the int array returned by toIntArray while the fence is held.
     */
    @Override
    public IVector cloneOnHeap() {
        // read fence
        final Object fence = acquireFence();
        try {
            return ArrayVectorUtils.intVector(toIntArray());
        } finally {
            // clean up read fence
            releaseFence(fence);
        }
    }
}
