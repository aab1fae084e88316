/*
 * Stores a block of float values in a FloatBuffer and implements the vector-block operations on it
 * by absolute index. These cover element reads, bulk copies out, writes and fills from int, long
 * and float sources, in-place scaling and translation, a range hash, and top-k, bottom-k and
 * quantile selection. Every access uses absolute get/put, so the buffer's own position is never
 * moved and callers pass explicit offsets. Each method that reads the buffer calls
 * ActiveCollector.needsFencing(true) first, directly or through a helper, while methods that only
 * put values skip it. Quantiles reuse the bounded heaps filled by the top-k and bottom-k helpers.
 */
package com.ixdaro.tech.chunks.internal.vectors.buffer.impl;

import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.api.vectors.util.IPrimitiveIterator;
import com.ixdaro.tech.chunks.internal.heap.impl.MaxHeapFloat;
import com.ixdaro.tech.chunks.internal.heap.impl.MaxHeapFloatWithIndices;
import com.ixdaro.tech.chunks.internal.heap.impl.MinHeapFloat;
import com.ixdaro.tech.chunks.internal.heap.impl.MinHeapFloatWithIndices;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.chunks.internal.vectors.binding.impl.VectorBindings;

import java.nio.FloatBuffer;

public class BufferFloatVectorBlock extends ABufferVectorBlock<FloatBuffer> {
    public BufferFloatVectorBlock(IAllocationSettings allocationSettings,FloatBuffer buffer) {
        super(allocationSettings, buffer);
    }

    /**
     * Returns the block's own buffer reference, so puts made through it change this block's
     * values.
     */
    public FloatBuffer getBuffer() {
        return buffer;
    }

    @Override
    public int getComponentType() {
        return Types.TYPE_FLOAT;
    }
    
    @Override
    public void transfer(final int position, final float[] dest) {
        ActiveCollector.needsFencing(true);
        // Copies exactly dest.length values starting at position; an empty array copies nothing,
        // and reading past the buffer's limit throws IndexOutOfBoundsException after the earlier
        // slots were already copied.
        final int lgth = dest.length;
        for (int i = 0, pos = position; i < lgth; ++i, ++pos) {
            dest[i] = this.buffer.get(pos);
        }
    }
    
    @Override
    public void transfer(final int position, final double[] dest) {
        ActiveCollector.needsFencing(true);
        final int lgth = dest.length;
        for (int i = 0, pos = position; i < lgth; ++i, ++pos) {
            // Each float widens exactly to double, so no precision is lost in this copy.
            dest[i] = this.buffer.get(pos);
        }
    }
    
    @Override
    public Object read(int position) {
        // The float result is boxed as a Float.
        return readFloat(position);
    }
    
    @Override
    public float readFloat(int position) {
        ActiveCollector.needsFencing(true);
        return this.buffer.get(position);
    }

    @Override
    public double readDouble(int position) {
        return readFloat(position);
    }
    
    @Override
    public void write(int start, int[] values) {
        // Each int is converted to the nearest float, so values above 2^24 may round, e.g.
        // 16777217 is stored as 16777216.
        int end =  values.length;
        for (int i = 0, pos = start; i < end; ++i, ++pos) {
            this.buffer.put(pos,values[i]);
        }
    }

    @Override
    public void write(int start, long[] values) {
        int end =  values.length;
        for (int i = 0, pos = start; i < end; ++i, ++pos) {
            // Longs round to float the same way, losing more precision as magnitude grows.
            this.buffer.put(pos,values[i]);
        }
    }

    @Override
    public void write(int start, float[] values) {
        int end =  values.length;
        for (int i = 0, pos = start; i < end; ++i, ++pos) {
            this.buffer.put(pos,values[i]);
        }
    }
    
    @Override
    public void write(int position, Object value) {
        // Null and non-Number values fail the instanceof test and are ignored without error;
        // numbers go through floatValue, so a Double such as 0.1 is rounded to the nearest float.
        if(value instanceof Number number) {
            writeFloat(position, number.floatValue());
        }
    }
    
    @Override
    public void writeInt(int position, int v) {
        writeFloat(position, v);
    }

    @Override
    public void writeLong(int position, long v) {
        writeFloat(position, v);
    }
    
    @Override
    public void writeFloat(int position, float v) {
        this.buffer.put(position, v);
    }
    
    @Override
    public void addInt(int position, int addedValue) {
        addFloat(position, addedValue);
    }

    @Override
    public void addLong(int position, long addedValue) {
        addFloat(position, addedValue);
    }
    
    @Override
    public void addFloat(int position, float addedValue) {
        ActiveCollector.needsFencing(true);
        // Reads the slot, adds in float arithmetic and writes back to the same index.
        this.buffer.put(position, this.buffer.get(position)+addedValue);
    }
    
    @Override
    public void fillFloat(int position, final int lgth, final float v) {
        // Only puts values, so no fencing call; a length of zero or less writes nothing.
        for (int i = 0, pos = position; i < lgth; ++i, ++pos) {
            this.buffer.put(pos,v);
        }
    }

    @Override
    public void fillLong(int position, final int lgth, final long v) {
        for (int i = 0, pos = position; i < lgth; ++i, ++pos) {
            this.buffer.put(pos,v);
        }
    }

    @Override
    public void fillInt(int position, final int lgth, final int v) {
        for (int i = 0, pos = position; i < lgth; ++i, ++pos) {
            this.buffer.put(pos,v);
        }
    }
    
    @Override
    public void scale(int position, final int lgth, int v) {
        ActiveCollector.needsFencing(true);
        for (int i = 0, pos = position; i < lgth; ++i, ++pos) {
            // The int multiplier is converted to float before multiplying, so the result is a
            // float product.
            this.buffer.put(pos,v*this.buffer.get(pos));
        }
    }

    @Override
    public void scale(int position, final int lgth, long v) {
        ActiveCollector.needsFencing(true);
        for (int i = 0, pos = position; i < lgth; ++i, ++pos) {
            this.buffer.put(pos,v*this.buffer.get(pos));
        }
    }

    @Override
    public void scale(int position, final int lgth, float v) {
        ActiveCollector.needsFencing(true);
        for (int i = 0, pos = position; i < lgth; ++i, ++pos) {
            this.buffer.put(pos,v*this.buffer.get(pos));
        }
    }
    
    @Override
    public void translate(int position, final int lgth, int v) {
        ActiveCollector.needsFencing(true);
        for (int i = 0, pos = position; i < lgth; ++i, ++pos) {
            this.buffer.put(pos,v+this.buffer.get(pos));
        }
    }

    @Override
    public void translate(int position, final int lgth, long v) {
        ActiveCollector.needsFencing(true);
        for (int i = 0, pos = position; i < lgth; ++i, ++pos) {
            this.buffer.put(pos,v+this.buffer.get(pos));
        }
    }

    @Override
    public void translate(int position, final int lgth, float v) {
        ActiveCollector.needsFencing(true);
        for (int i = 0, pos = position; i < lgth; ++i, ++pos) {
            this.buffer.put(pos,v+this.buffer.get(pos));
        }
    }
    
    @Override
    public int hashCode(final int position, final int lgth) {
        ActiveCollector.needsFencing(true);
        int result = 1;
        for (int i = 0, pos = position; i < lgth; ++i, ++pos) {
            // floatToIntBits maps every NaN to one bit pattern, so ranges with NaNs hash alike,
            // while 0.0 and -0.0 hash differently.
            final int bits =  Float.floatToIntBits(this.buffer.get(pos));
            result = 31 * result + bits;
        }
        // Mirrors the Arrays.hashCode formula over the range; an empty range returns 1.
        return result;
    }
    
    @Override
    public IPrimitiveIterator topK(int position, int lgth, int k) {
        return topKMinHeapFloat(position, lgth, k);
    }
    
    /**
     * Returns the min heap of the top (max) values.
     */
    protected MinHeapFloat topKMinHeapFloat(final int fromIndex, final int toIndex, final int k) {
        ActiveCollector.needsFencing(true);
        final FloatBuffer buffer = this.buffer;
        final MinHeapFloat h = new MinHeapFloat(k);
        // The second argument is a count, not an end index: the loop covers fromIndex up to
        // fromIndex + toIndex exclusive, which is why topK passes lgth here.
        final int end = fromIndex + toIndex;
        for (int i = fromIndex; i < end; ++i) {
            final float item = buffer.get(i);
            h.tryAdd(item);
        }
        return h;
    }
    
    protected MinHeapFloatWithIndices topKMinHeapWithIndicesFloat(final int fromIndex, final int toIndex, final int k) {
        ActiveCollector.needsFencing(true);
        final FloatBuffer buffer = this.buffer;
        final MinHeapFloatWithIndices h = new MinHeapFloatWithIndices(k);
        final int end = fromIndex + toIndex;
        for (int i = fromIndex; i < end; ++i) {
            final float item = buffer.get(i);
            // Indices are stored relative to fromIndex, e.g. the value at buffer index 103 with
            // fromIndex 100 is recorded as 3.
            h.tryAdd(item, i-fromIndex);
        }
        return h;
    }
    
    @Override
    public IPrimitiveIterator bottomK(int position, int lgth, int k) {
        return bottomKMaxHeapFloat(position, lgth, k);
    }

    /**
     * Returns the max heap of the bottom (min) values
     */
    protected MaxHeapFloat bottomKMaxHeapFloat(final int fromIndex, final int toIndex, final int k) {
        ActiveCollector.needsFencing(true);
        final FloatBuffer buffer = this.buffer;
        final MaxHeapFloat h = new MaxHeapFloat(k);
        final int end = fromIndex + toIndex;
        for (int i = fromIndex; i < end; ++i) {
            final float item = buffer.get(i);
            h.tryAdd(item);
        }
        return h;
    }

    protected MaxHeapFloatWithIndices bottomKMaxHeapWithIndicesFloat(final int fromIndex, final int toIndex, final int k) {
        ActiveCollector.needsFencing(true);
        final FloatBuffer buffer = this.buffer;
        final MaxHeapFloatWithIndices h = new MaxHeapFloatWithIndices(k);
        final int end = fromIndex + toIndex;
        for (int i = fromIndex; i < end; ++i) {
            final float item = buffer.get(i);
            h.tryAdd(item, i-fromIndex);
        }
        return h;
    }
    
    
    @Override
    public int[] topKIndices(int position, final int lgth, int k) {
        final MinHeapFloatWithIndices h = topKMinHeapWithIndicesFloat(position, lgth, k);
        // The returned indices are offsets from position, not absolute buffer indices.
        return h.getArrayIndices();
    }
    
    @Override
    public int[] bottomKIndices(int position, final int lgth, int k) {
        final MaxHeapFloatWithIndices h = bottomKMaxHeapWithIndicesFloat(position, lgth, k);
        return h.getArrayIndices();
    }
    

    @Override
    public float quantileFloat(int position, final int lgth, final double r) {
        // Accepts r in the half-open range above 0 up to and including 1.0; zero, negatives and
        // values above 1 throw.
        if(r<=0.0 || r>1.0) {
            throw new UnsupportedOperationException("Order of the quantile should be greater than zero and less than 1.");
        }
        // If nearestRank gives rank n counted from the smallest, a min-heap of the lgth - n + 1
        // largest values has the n-th smallest at its root, e.g. lgth 10 and n 8 keeps the 3
        // largest and peeks the 8th smallest. Below 0.5 a max-heap of the n smallest has it at its
        // root, so each branch builds the heap on the shorter side.
        if(r>=0.5) {
            return topKMinHeapFloat(position, lgth, lgth - nearestRank(lgth, r) + 1).peek();
        }else {
            return bottomKMaxHeapFloat(position, lgth,  nearestRank(lgth, r)).peek();
        }
    }
    
    @Override
    public double quantileDouble(int position, int lgth, double r) {
        return quantileFloat(position, lgth, r);
    }
    
    
    @Override
    public int quantileIndex(int position, final int lgth, final double r) {
        if(r<=0.0 || r>1.0) {
            throw new UnsupportedOperationException("Order of the quantile should be greater than zero and less than 1.");
        }
        if(r>=0.5) {
            // Same rank selection as quantileFloat, but peekIndex returns the chosen value's
            // offset from position.
            return topKMinHeapWithIndicesFloat(position, lgth, lgth-nearestRank(lgth, r)+1).peekIndex();
        }else {
            return bottomKMaxHeapWithIndicesFloat(position, lgth, nearestRank(lgth, r)).peekIndex();
        }
    }
    
    /**
     * Evaluated once when the class initializes, registering this class with VectorBindings and
     * keeping the returned id for getBlockBindingId.
     */
    private static final int BINDING_ID = VectorBindings.addVectorClass(BufferFloatVectorBlock.class);
    
    @Override
    public int getBlockBindingId() {
        return BufferFloatVectorBlock.BINDING_ID;
    }
}
