/*
 * Keeps a float vector as a range of a block at a plain int offset, so single reads and writes go
 * straight to the block at position plus index, with no block-id check and no fence. Operations
 * that read several values, or read and then write, first call ActiveCollector.needsFencing(true).
 * Int and long writes widen to float, and sub-vectors are again of this class.
 */
package com.ixdaro.tech.chunks.internal.vectors.block.impl;

import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.ITransientVector;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlock;

import java.util.Arrays;

/**
 * Implementation of {@link IVector} on primitive floats at a fixed position in its block.
 *
 * @param <B> Block of this vector.
 */
public class FloatFixedBlockVector<B extends IBlock> extends AFixedBlockVector<B> {

    public FloatFixedBlockVector(B block, int position, int length) {
        super(block, position, length);
    }

    /**
     * The sorted copy is a heap vector; the block's values keep their order.
     */
    @Override
    public ITransientVector sort() {
        ActiveCollector.needsFencing(true);
        final float[] a = toFloatArray();
        Arrays.sort(a);
        return ArrayVectorUtils.floatVector(a);
    }

    @Override
    public Float read(int index) {
        return readFloat(index);
    }

    @Override
    public float readFloat(int index) {
        checkIndex(index);
        B block = this.getBlock();
        // For example, offset 40 and index 2 read block slot 42.
        return block.readFloat(position + index);
    }

    @Override
    public double readDouble(int index) {
        return readFloat(index);
    }

    @Override
    public void write(int index, Object value) {
        // Non-Number values, including null, are ignored, and other values go through floatValue.
        if (value instanceof Number number) {
            this.writeFloat(index, number.floatValue());
        }
    }

    @Override
    public void writeInt(int index, int value) {
        writeFloat(index, value);
    }

    @Override
    public void writeLong(int index, long value) {
        writeFloat(index, value);
    }

    @Override
    public void writeFloat(int index, float value) {
        checkIndex(index);
        B block = this.getBlock();
        block.writeFloat(position + index, value);
    }


    @Override
    public void addFloat(int position, float addedValue) {
        // The read and the write are separate block calls, so needsFencing is called before both.
        ActiveCollector.needsFencing(true);
        writeFloat(position, readFloat(position) + addedValue);
    }

    @Override
    protected FloatFixedBlockVector<B> createVector(B block, int position, int length) {
        return new FloatFixedBlockVector<>(block, position, length);
    }

    @Override
    public double average() {
        ActiveCollector.needsFencing(true);
        // The float sum is divided by length; for example, elements 2 and 5 give 3.5.
        return sumFloat() / length;
    }

    @Override
    protected double squaredEuclideanDistance(B block, int position) {
        ActiveCollector.needsFencing(true);
        // The sum is accumulated in float across all length elements read from the given position.
        float s = 0.0f;
        for (int i = 0; i < length; i++) {
            float a = block.readFloat(position + i);
            s += a * a;
        }
        return s;
    }

    @Override
    public IVector cloneOnHeap() {
        ActiveCollector.needsFencing(true);
        return ArrayVectorUtils.floatVector(toFloatArray());
    }
}
