/*
 * Keeps a float vector as a range of a shared block, with the position field packing a block id
 * and an offset that Bits.unpack1 and Bits.unpack2 read back. The direct accessors take a fence
 * and compare the current block's id with the packed id. When the ids match, they use block
 * methods at offset plus index; when they differ, the inherited slow methods handle the call. Int
 * and long writes and adds widen to float and go through writeFloat. Every acquired fence is
 * released in a finally block.
 */
package com.ixdaro.tech.chunks.internal.vectors.block.impl;

import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.ITransientVector;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlock;
import com.ixdaro.tech.core.internal.index.Bits;

import java.util.Arrays;

/**
 * Implementation of {@link IVector} on primitive floats.
 *
 * @param <B> Block of this vector.
 */
public class FloatBlockVector<B extends IBlock> extends ABlockVector<B> {

    public FloatBlockVector(B block, int position, int length) {
        super(block, position, length);
    }

    /**
     * Values are copied into a new float array and sorted there, so the block is left unchanged.
     * Arrays.sort puts -0.0 before 0.0 and NaN last.
     */
    @Override
    public ITransientVector sort() {
        // read fence
        final Object fence = acquireFence();
        try {
            final float[] a = toFloatArray();
            Arrays.sort(a);
            return ArrayVectorUtils.floatVector(a);
        } finally {
            // clean up read fence
            releaseFence(fence);
        }
    }

    @Override
    public Float read(int index) {
        return readFloat(index);
    }

    /**
     * The index is checked before the block is touched, and the fence is held for both the id
     * check and the read.
     */
    @Override
    public float readFloat(int index) {
        // read fence
        final Object fence = acquireFence();
        try {
            checkIndex(index);
            B block = this.getBlock();
            // The packed position is read into a local once, so the id compared and the offset
            // used come from the same value.
            long pos = this.position;
            // The offset is used only when the block's id equals the packed id; on any mismatch
            // slowReadFloat does the read.
            if (block.getId() != Bits.unpack1(pos)) {
                return this.slowReadFloat(index);
            }
            int position = Bits.unpack2(pos);
            // For example, a packed offset of 100 and index 3 read block slot 103.
            return block.readFloat(position + index);
        } finally {
            // clean up read fence
            releaseFence(fence);
        }
    }

    /**
     * A float widens to double exactly, so no rounding happens here.
     */
    @Override
    public double readDouble(int index) {
        return readFloat(index);
    }

    /**
     * Values that are not a Number, null included, are silently ignored. Others go through
     * floatValue, so a Long of 16777217 is stored as 16777216.0.
     */
    @Override
    public void write(int index, Object value) {
        if (value instanceof Number number) {
            this.writeFloat(index, number.floatValue());
        }
    }

    /**
     * The int-to-float widening can round above 2^24; for example 16777217 is written as
     * 16777216.0.
     */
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
        // read fence
        final Object fence = acquireFence();
        // Same id check as readFloat; on a mismatch slowWriteFloat stores the value and the method
        // returns without touching the block directly.
        try {
            checkIndex(index);
            B block = this.getBlock();
            long pos = this.position;
            if (block.getId() != Bits.unpack1(pos)) {
                this.slowWriteFloat(index, value);
                return;
            }
            int position = Bits.unpack2(pos);
            block.writeFloat(position + index, value);
        } finally {
            // clean up read fence
            releaseFence(fence);
        }
    }

    /**
     * The int is widened to float before adding, with the same rounding as writeInt.
     */
    @Override
    public void addInt(int position, int addedValue) {
        addFloat(position, addedValue);
    }

    @Override
    public void addLong(int position, long addedValue) {
        addFloat(position, addedValue);
    }

    /**
     * Read and write happen under one outer fence, and readFloat and writeFloat each take and
     * release their own as well. For example, 1.5 at index 2 plus 2 leaves 3.5.
     */
    @Override
    public void addFloat(int position, float addedValue) {
        // read fence
        final Object fence = acquireFence();
        try {
            writeFloat(position, readFloat(position) + addedValue);
        } finally {
            // clean up read fence
            releaseFence(fence);
        }
    }

    /**
     * The range starting at element 0 with the source's length is checked before anything is
     * written. On a block-id mismatch slowWriteInt copies instead of the block's int[] write.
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

    @Override
    public void copyFrom(long[] src) {
        // read fence
        final Object fence = acquireFence();
        try {
            checkIndex(0, src.length);
            B block = this.getBlock();
            long pos = this.position;
            if (block.getId() != Bits.unpack1(pos)) {
                this.slowWriteLong(src);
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
     * Same pattern as the int and long overloads, but it uses the block's float[] write at the
     * vector's offset.
     */
    @Override
    public void copyFrom(float[] src) {
        // read fence
        final Object fence = acquireFence();
        try {
            checkIndex(0, src.length);
            B block = this.getBlock();
            long pos = this.position;
            if (block.getId() != Bits.unpack1(pos)) {
                this.slowWriteFloat(src);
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
     * The destination's length sets the range checked from element 0. The block transfers from the
     * vector's offset into dst unless the ids differ.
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
     * Sub-vectors are fixed-position, so they carry a plain offset and no packed block id.
     */
    @Override
    protected FloatFixedBlockVector<B> createVector(B block, int position, int length) {
        return new FloatFixedBlockVector<>(block, position, length);
    }

    /**
     * The float sum is divided by length; for example, elements 1, 2 and 4 give 7 / 3, about
     * 2.333.
     */
    @Override
    public double average() {
        // read fence
        final Object fence = acquireFence();
        try {
            return sumFloat() / length;
        } finally {
            // clean up read fence
            releaseFence(fence);
        }
    }

    /**
     * No index check is made here. The block computes the quantile over its range from the offset
     * for length elements, with r passed unchanged.
     */
    @Override
    public float quantileFloat(double r) {
        // read fence
        final Object fence = acquireFence();
        try {
            B block = this.getBlock();
            long pos = this.position;
            if (block.getId() != Bits.unpack1(pos)) {
                return this.slowQuantileFloat(r);
            }
            int position = Bits.unpack2(pos);
            return block.quantileFloat(position, length, r);
        } finally {
            // clean up read fence
            releaseFence(fence);
        }
    }

    @Override
    public double quantileDouble(double r) {
        // The float quantile is widened to double.
        return quantileFloat(r);
    }

    /**
     * Squares and sums length floats starting at the block and position given as arguments, not
     * the vector's packed offset. The sum is kept in float and widened on return, so for example
     * elements 3 and 4 give 25.0.
     */
    @Override
    protected double squaredEuclideanDistance(B block, int position) {
        // read fence
        final Object fence = acquireFence();
        try {
            float s = 0.0f;
            for (int i = 0; i < length; i++) {
                float a = block.readFloat(position + i);
                s += a * a;
            }
            return s;
        } finally {
            // clean up read fence
            releaseFence(fence);
        }
    }

    /**
     * The new vector is built from the float array that toFloatArray returns, read while the fence
     * is held.
     */
    @Override
    public IVector cloneOnHeap() {
        // read fence
        final Object fence = acquireFence();
        try {
            return ArrayVectorUtils.floatVector(toFloatArray());
        } finally {
            // clean up read fence
            releaseFence(fence);
        }
    }
}
