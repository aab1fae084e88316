/*
 * Holds a primitive integer chunk whose storage width grows with the required order. newChunk maps
 * an order to the implementation whose bucket covers it, and upgrade builds and returns a wider
 * chunk, copying the old values when the old order was positive. The allocator is kept so upgrades
 * allocate new buffers the same way, and it is serialised by class name after the superclass
 * state.
 */
package com.ixdaro.tech.chunks.internal.buffer.impl;

import com.ixdaro.tech.chunks.internal.IChunkBinding;
import com.ixdaro.tech.chunks.internal.IChunkPrimitiveInteger;
import com.ixdaro.tech.chunks.internal.buffer.allocator.IBufferAllocator;
import com.ixdaro.tech.chunks.internal.buffer.allocator.impl.Buffers;
import com.ixdaro.tech.chunks.internal.impl.AChunkPositiveInteger;
import com.ixdaro.tech.chunks.internal.impl.ChunkSingleInteger;
import com.ixdaro.tech.chunks.internal.impl.Chunks;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Implementation of {@link IChunkPrimitiveInteger} using a {@link IBufferAllocator}. The internal
 * buffer may be different depending on the required order of the chunk.
 *
 */
public class BufferChunkPositiveInteger extends AChunkPositiveInteger {

    protected IBufferAllocator allocator;

    public BufferChunkPositiveInteger() {
        super();
    }

    public BufferChunkPositiveInteger(int capacity, IBufferAllocator allocator) {
        this(capacity, 0, allocator);
    }

    public BufferChunkPositiveInteger(int capacity, int order, IBufferAllocator allocator) {
        this(newChunk(capacity, order, allocator), allocator);
    }

    public BufferChunkPositiveInteger(IChunkPrimitiveInteger chunk, IBufferAllocator allocator) {
        super(chunk);
        this.allocator = allocator;
    }

    public static IChunkPrimitiveInteger newChunk(
            int capacity,
            int order,
            IBufferAllocator allocator) {
        // create primitive chunk based on order
        if (order <= 0) {
            // Orders of 0 or below use ChunkSingleInteger built with the capacity and 0, without
            // touching the allocator.
            return new ChunkSingleInteger(capacity, 0);
        } else if (order <= 1) {
            return new BufferChunkPrimitiveBits(capacity, allocator);
        } else if (order <= 2) {
            return new BufferChunkPrimitiveQuad(capacity, allocator);
        } else if (order <= 4) {
            // Orders are grouped into buckets by upper bound, e.g. order 3 lands here and order 12
            // falls through to the shorts bucket.
            return new BufferChunkPrimitiveHexa(capacity, allocator);
        } else if (order <= 8) {
            return new BufferChunkPrimitiveBytes(capacity, allocator);
        } else if (order <= 16) {
            return new BufferChunkPrimitiveShorts(capacity, allocator);
        } else if (order <= 24) {
            return new BufferChunkPrimitiveTriBytes(capacity, allocator);
        } else if (order <= 31) {
            return new BufferChunkPrimitiveInts(capacity, allocator);
        }
        // Any order above 31, e.g. 32, reaches this exception.
        throw new IllegalArgumentException(
                "The maximum order for primitive chunks is 31: " + order);
    }

    @Override
    public IChunkPrimitiveInteger upgrade(int order) {
        IChunkPrimitiveInteger previous = getInternalChunk();
        // An order equal to or below the current one returns the existing chunk unchanged.
        if (order > previous.getOrder()) {
            // upgrade now
            IChunkPrimitiveInteger newChunk = newChunk(capacity(), order, allocator);
            // No copy is made when the previous order is 0 or less, so the new chunk is not filled
            // from the old one.
            if (previous.getOrder() > 0) {
                IChunkBinding binding = Chunks.bind(previous, newChunk);
                binding.copy(0, 0, capacity());
            }
            return newChunk;
        }
        return previous;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        // The allocator's class name follows the superclass data, and readExternal reads the two
        // in the same order.
        out.writeUTF(allocator.getClass().getName());
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        // The allocator is rebuilt from its class name by Buffers.createAllocator, after the
        // superclass state has been read.
        this.allocator = Buffers.createAllocator(in.readUTF());
    }

}
