/*
 * Stores int values in an IntBuffer and implements absolute-index block operations on it. These
 * cover reads widened to long, float and double, bulk copies out, int writes and fills, in-place
 * scale, integer divide and translate, a range hash, and heap-based top-k, bottom-k and quantile
 * selection. All arithmetic is int arithmetic, so sums and products wrap on overflow and division
 * truncates. As in the float block, methods that read from the buffer call
 * ActiveCollector.needsFencing(true) first, while pure writes skip it.
 */
package com.ixdaro.tech.chunks.internal.vectors.buffer.impl;

import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.api.vectors.util.IPrimitiveIterator;
import com.ixdaro.tech.chunks.internal.heap.impl.MaxHeapInteger;
import com.ixdaro.tech.chunks.internal.heap.impl.MaxHeapIntegerWithIndices;
import com.ixdaro.tech.chunks.internal.heap.impl.MinHeapInteger;
import com.ixdaro.tech.chunks.internal.heap.impl.MinHeapIntegerWithIndices;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.chunks.internal.vectors.binding.impl.VectorBindings;

import java.nio.IntBuffer;

public class BufferIntegerVectorBlock extends ABufferVectorBlock<IntBuffer> {
    public BufferIntegerVectorBlock(IAllocationSettings allocationSettings,IntBuffer buffer) {
        super(allocationSettings, buffer);
    }

    /**
     * Returns the block's own buffer reference, so puts through it alter this block.
     */
    public IntBuffer getBuffer() {
        return buffer;
    }

    @Override
    public int getComponentType() {
        return Types.TYPE_INT;
    }
    
    @Override
    public void transfer(final int position, final int[] dest) {
        ActiveCollector.needsFencing(true);
        // Copies dest.length values from position onward; an empty array copies nothing and an
        // out-of-range index throws IndexOutOfBoundsException partway through.
        final int lgth = dest.length;
        for (int i = 0, pos = position; i < lgth; ++i, ++pos) {
            dest[i] = this.buffer.get(pos);
        }
    }

    @Override
    public void transfer(final int position, final long[] dest) {
        ActiveCollector.needsFencing(true);
        final int lgth = dest.length;
        for (int i = 0, pos = position; i < lgth; ++i, ++pos) {
            dest[i] = this.buffer.get(pos);
        }
    }

    @Override
    public void transfer(final int position, final float[] dest) {
        ActiveCollector.needsFencing(true);
        final int lgth = dest.length;
        for (int i = 0, pos = position; i < lgth; ++i, ++pos) {
            // Ints above 2^24 in magnitude may round when stored as float, e.g. 16777217 becomes
            // 16777216; the long and double copies are exact.
            dest[i] = this.buffer.get(pos);
        }
    }

    @Override
    public void transfer(final int position, final double[] dest) {
        ActiveCollector.needsFencing(true);
        final int lgth = dest.length;
        for (int i = 0, pos = position; i < lgth; ++i, ++pos) {
            dest[i] = this.buffer.get(pos);
        }
    }
    
    @Override
    public Object read(int position) {
        // The int result is boxed as an Integer.
        return readInt(position);
    }
    
    @Override
    public int readInt(int position) {
        ActiveCollector.needsFencing(true);
        return this.buffer.get(position);
    }

    @Override
    public long readLong(int position) {
        return readInt(position);
    }

    @Override
    public float readFloat(int position) {
        // Widening to float can round large values, as in the float transfer.
        return readInt(position);
    }

    @Override
    public double readDouble(int position) {
        return readInt(position);
    }
    
    @Override
    public void write(int start, int[] values) {
        int end =  values.length;
        for (int i = 0, pos = start; i < end; ++i, ++pos) {
            this.buffer.put(pos,values[i]);
        }
    }

    @Override
    public void write(int position, Object value) {
        // Null and non-Number values are ignored without error; intValue truncates fractions and
        // narrows longs, e.g. Double 2.7 becomes 2.
        if(value instanceof Number number) {
            writeInt(position, number.intValue());
        }
    }
    
    @Override
    public void writeInt(int position, int v) {
        this.buffer.put(position, v);
    }
    
    @Override
    public void addInt(int position, int addedValue) {
        ActiveCollector.needsFencing(true);
        // readInt fences again, and the sum wraps on overflow, e.g. Integer.MAX_VALUE + 1 becomes
        // Integer.MIN_VALUE.
        this.writeInt(position, readInt(position)+addedValue);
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
            // The product wraps on int overflow instead of saturating.
            this.buffer.put(pos,v*this.buffer.get(pos));
        }
    }

    @Override
    public void divide(int position, final int lgth, int v) {
        ActiveCollector.needsFencing(true);
        for (int i = 0, pos = position; i < lgth; ++i, ++pos) {
            // Integer division truncates toward zero, e.g. -7 / 2 gives -3; a divisor of 0 throws
            // ArithmeticException on the first element before any slot changes, and an empty range
            // never divides.
            this.buffer.put(pos,this.buffer.get(pos)/v);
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
    public int hashCode(final int position, final int lgth) {
        ActiveCollector.needsFencing(true);
        int result = 1;
        for (int i = 0, pos = position; i < lgth; ++i, ++pos) {
            // Each int is its own hash bits, so for values [1, 2] the result is 31 * (31 * 1 + 1)
            // + 2 = 994.
            final int bits =  this.buffer.get(pos);
            result = 31 * result + bits;
        }
        // An empty or negative-length range returns 1.
        return result;
    }
    
    @Override
    public IPrimitiveIterator topK(int position, int lgth, int k) {
        return topKMinHeapInteger(position, lgth, k);
    }
    
    /**
     * Returns the min heap of the top (max) values.
     */
    protected MinHeapInteger topKMinHeapInteger(final int fromIndex, final int toIndex, final int k) {
        ActiveCollector.needsFencing(true);
        final IntBuffer buffer = this.buffer;
        final MinHeapInteger h = new MinHeapInteger(k);
        // The second argument is a count: the loop scans fromIndex up to fromIndex + toIndex
        // exclusive.
        final int end = fromIndex + toIndex;
        for (int i = fromIndex; i < end; ++i) {
            final int item = buffer.get(i);
            h.tryAdd(item);
        }
        return h;
    }
    
    protected MinHeapIntegerWithIndices topKMinHeapWithIndicesInteger(final int fromIndex, final int toIndex, final int k) {
        ActiveCollector.needsFencing(true);
        final IntBuffer buffer = this.buffer;
        final MinHeapIntegerWithIndices h = new MinHeapIntegerWithIndices(k);
        final int end = fromIndex + toIndex;
        for (int i = fromIndex; i < end; ++i) {
            final int item = buffer.get(i);
            // Stores indices relative to fromIndex, so they line up with the offsets callers pass
            // as position.
            h.tryAdd(item, i-fromIndex);
        }
        return h;
    }
    
    @Override
    public IPrimitiveIterator bottomK(int position, int lgth, int k) {
        return bottomKMaxHeapInteger(position, lgth, k);
    }

    /**
     * Returns the max heap of the bottom (min) values
     */
    protected MaxHeapInteger bottomKMaxHeapInteger(final int fromIndex, final int toIndex, final int k) {
        ActiveCollector.needsFencing(true);
        final IntBuffer buffer = this.buffer;
        final MaxHeapInteger h = new MaxHeapInteger(k);
        final int end = fromIndex + toIndex;
        for (int i = fromIndex; i < end; ++i) {
            final int item = buffer.get(i);
            h.tryAdd(item);
        }
        return h;
    }

    protected MaxHeapIntegerWithIndices bottomKMaxHeapWithIndicesInteger(final int fromIndex, final int toIndex, final int k) {
        ActiveCollector.needsFencing(true);
        final IntBuffer buffer = this.buffer;
        final MaxHeapIntegerWithIndices h = new MaxHeapIntegerWithIndices(k);
        final int end = fromIndex + toIndex;
        for (int i = fromIndex; i < end; ++i) {
            final int item = buffer.get(i);
            h.tryAdd(item, i-fromIndex);
        }
        return h;
    }
    
    
    @Override
    public int[] topKIndices(int position, final int lgth, int k) {
        final MinHeapIntegerWithIndices h = topKMinHeapWithIndicesInteger(position, lgth, k);
        // Indices come back as offsets from position rather than absolute buffer indices.
        return h.getArrayIndices();
    }
    
    @Override
    public int[] bottomKIndices(int position, final int lgth, int k) {
        final MaxHeapIntegerWithIndices h = bottomKMaxHeapWithIndicesInteger(position, lgth, k);
        return h.getArrayIndices();
    }
    

    @Override
    public int quantileInt(int position, final int lgth, final double r) {
        // r must be above 0 and at most 1.0; anything outside throws
        // UnsupportedOperationException.
        if(r<=0.0 || r>1.0) {
            throw new UnsupportedOperationException("Order of the quantile should be greater than zero and less than 1.");
        }
        if(r>=0.5) {
            // With rank n from nearestRank, the min-heap of the lgth - n + 1 largest values peeks
            // the same element the bottom branch would reach as the n-th smallest; e.g. lgth 4 and
            // n 3 keeps the 2 largest. Each branch keeps its heap on the shorter side of the rank.
            return topKMinHeapInteger(position, lgth, lgth - nearestRank(lgth, r) + 1).peek();
        }else {
            return bottomKMaxHeapInteger(position, lgth,  nearestRank(lgth, r)).peek();
        }
    }
    
    @Override
    public long quantileLong(int position, int lgth, double r) {
        // The int quantile widens exactly to long and double, while the float overload can round
        // large values.
        return quantileInt(position, lgth, r);
    }
    
    @Override
    public float quantileFloat(int position, int lgth, double r) {
        return quantileInt(position, lgth, r);
    }
    
    @Override
    public double quantileDouble(int position, int lgth, double r) {
        return quantileInt(position, lgth, r);
    }
    
    
    @Override
    public int quantileIndex(int position, final int lgth, final double r) {
        if(r<=0.0 || r>1.0) {
            throw new UnsupportedOperationException("Order of the quantile should be greater than zero and less than 1.");
        }
        if(r>=0.5) {
            // Same branch choice as quantileInt, returning the selected element's offset from
            // position through peekIndex.
            return topKMinHeapWithIndicesInteger(position, lgth, lgth - nearestRank(lgth, r) + 1).peekIndex();
        }else {
            return bottomKMaxHeapWithIndicesInteger(position, lgth, nearestRank(lgth, r)).peekIndex();
        }
    }
    
    /**
     * Runs once at class initialization, registering the class with VectorBindings and caching the
     * returned id.
     */
    private static final int BINDING_ID = VectorBindings.addVectorClass(BufferIntegerVectorBlock.class);
    
    @Override
    public int getBlockBindingId() {
        return BufferIntegerVectorBlock.BINDING_ID;
    }
}
