package com.ixdaro.tech.chunks.internal.vectors.block.impl;

import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.ITransientVector;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlock;

import java.util.Arrays;

/**
 * Implementation of {@link IVector} on primitive doubles at a fixed position in its block.
 *
 * @param <B> Block of this vector.
 */
public class DoubleFixedBlockVector<B extends IBlock> extends AFixedBlockVector<B> {

    /**
     * @param block the block holding the values
     * @param position the position of the first value in the block
     * @param length the number of values
     */
    public DoubleFixedBlockVector(B block, int position, int length) {
        super(block, position, length);
    }

    /**
     * Sorts a heap copy, so the block keeps its order; Arrays.sort places -0.0 before 0.0 and NaN
     * values last.
     */
    @Override
    public ITransientVector sort() {
        ActiveCollector.needsFencing(true);
        final double[] a = toDoubleArray();
        Arrays.sort(a);
        return ArrayVectorUtils.doubleVector(a);
    }

    @Override
    public Double read(int index) {
        return readDouble(index);
    }

    @Override
    public double readDouble(int index) {
        checkIndex(index);
        B block = this.getBlock();
        return block.readDouble(position + index);
    }

    /**
     * Values that are not a Number, including null, are ignored; a long above 2^53 in magnitude
     * may round when converted by doubleValue.
     */
    @Override
    public void write(int index, Object value) {
        if (value instanceof Number number) {
            this.writeDouble(index, number.doubleValue());
        }
    }

    @Override
    public void writeInt(int index, int value) {
        writeDouble(index, value);
    }

    @Override
    public void writeLong(int index, long value) {
        writeDouble(index, value);
    }

    @Override
    public void writeFloat(int index, float value) {
        writeDouble(index, value);
    }

    @Override
    public void writeDouble(int index, double value) {
        checkIndex(index);
        B block = this.getBlock();
        block.writeDouble(position + index, value);
    }

    /**
     * The value is read and written in two separate calls, with the thread marked as needing
     * fencing first.
     */
    @Override
    public void addDouble(int position, double addedValue) {
        ActiveCollector.needsFencing(true);
        writeDouble(position, readDouble(position) + addedValue);
    }

    @Override
    protected DoubleFixedBlockVector<B> createVector(B block, int position, int length) {
        return new DoubleFixedBlockVector<>(block, position, length);
    }

    /**
     * The division is in double, so a zero length gives NaN or infinity rather than an exception.
     */
    @Override
    public double average() {
        ActiveCollector.needsFencing(true);
        return sumDouble() / length;
    }

    /**
     * Sums the squares of the length values starting at position in the given block; the values of
     * this vector are not read.
     */
    @Override
    protected double squaredEuclideanDistance(B block, int position) {
        ActiveCollector.needsFencing(true);
        double s = 0.0d;
        for (int i = 0; i < length; i++) {
            double a = block.readDouble(position + i);
            s += a * a;
        }
        return s;
    }

    /**
     * The returned vector holds a heap copy and does not change when the block does.
     */
    @Override
    public IVector cloneOnHeap() {
        ActiveCollector.needsFencing(true);
        return ArrayVectorUtils.doubleVector(toDoubleArray());
    }
}
