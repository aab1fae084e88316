/*
 * Holds non-negative integers in an internal primitive integer chunk chosen by an order value,
 * which is 0 unless a constructor is given another one. newChunk maps order ranges to
 * implementations. An order of 0 or below gives a ChunkSingleInteger, orders 1 to 31 give
 * native-memory chunks built with the given allocator, and anything above 31 is rejected. upgrade
 * builds a chunk for a higher order and copies the existing values into it. compress and most
 * replaceBy calls are delegated to the internal chunk.
 */
package com.ixdaro.tech.chunks.internal.direct.impl;

import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkBinding;
import com.ixdaro.tech.chunks.internal.IChunkPrimitiveInteger;
import com.ixdaro.tech.chunks.internal.IRowMapping;
import com.ixdaro.tech.chunks.internal.factory.IChunkFactory;
import com.ixdaro.tech.chunks.internal.impl.AChunkPositiveInteger;
import com.ixdaro.tech.chunks.internal.impl.ChunkSingleInteger;
import com.ixdaro.tech.chunks.internal.impl.Chunks;
import com.ixdaro.tech.chunks.internal.memory.INativeMemoryAllocator;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;

public class DirectChunkPositiveInteger extends AChunkPositiveInteger {

    protected final INativeMemoryAllocator allocator;

    public DirectChunkPositiveInteger() {
        // This constructor takes the allocator from Chunks, and any chunk built later by upgrade
        // uses that allocator too.
        this.allocator = Chunks.allocator().getNativeMemoryAllocator();
    }

    public DirectChunkPositiveInteger(final int capacity, final INativeMemoryAllocator allocator) {
        this(capacity, 0, allocator);
    }

    public DirectChunkPositiveInteger(final int capacity, final int order, final INativeMemoryAllocator allocator) {
        // newChunk is static and takes the allocator as a parameter, so it can run in the super
        // call before the allocator field is set.
        super(newChunk(capacity, order, allocator));
        this.allocator = allocator;
    }

    public static IChunkPrimitiveInteger newChunk(final int capacity, final int order, final INativeMemoryAllocator allocator) {
        if (order <= 0) {
            // Any order of 0 or below, including negative values, selects ChunkSingleInteger,
            // which receives no allocator. For example order 12 falls through to the order <= 16
            // branch and gives DirectChunkShorts.
            return new ChunkSingleInteger(capacity, 0);
        } else if (order <= 1) {
            return new DirectChunkBits(capacity, allocator);
        } else if (order <= 2) {
            return new DirectChunkQuad(capacity, allocator);
        } else if (order <= 4) {
            return new DirectChunkHexa(capacity, allocator);
        } else if (order <= 8) {
            return new DirectChunkBytes(capacity, allocator);
        } else if (order <= 16) {
            return new DirectChunkShorts(capacity, allocator);
        } else if (order <= 24) {
            return new DirectChunkTriBytes(capacity, allocator);
        } else if (order <= 31) {
            return new DirectChunkInteger(capacity, 0, allocator);
        } else {
            throw new IllegalArgumentException("The maximum order for native primitive chunks is 31: " + order);
        }
    }

    @Override
    public IChunkPrimitiveInteger upgrade(final int order) {
        final IChunkPrimitiveInteger previous = this.getInternalChunk();
        // A chunk is only ever replaced with a higher order: a request for 4 on an order-8 chunk
        // returns the current chunk unchanged.
        if (order > previous.getOrder()) {
            final IChunkPrimitiveInteger newChunk = newChunk(this.capacity(), order, this.allocator);
            // Values are copied over only when the old chunk has a positive order. From a
            // ChunkSingleInteger source the new chunk is returned as created.
            if (previous.getOrder() > 0) {
                final IChunkBinding binding = Chunks.bind(previous, newChunk);
                binding.copy(0, 0, this.capacity());
            }
            // The new chunk is returned without being stored in this wrapper.
            return newChunk;
        }
        return previous;
    }

    @Override
    public IChunk<Integer> compress(
            final IRowMapping mapping,
            final int[] arrayMapping,
            final int newChunkSize,
            final IChunkFactory<Integer> defaultChunkCreator) {
        return this.internal.compress(mapping, arrayMapping, newChunkSize, defaultChunkCreator);
    }

    @Override
    public Runnable replaceBy(final IChunk<?> replacement) {
        // Replacing the chunk with itself returns the empty cleaner, so the internal chunk's
        // memory is not released while this chunk still uses it.
        if (replacement == this) {
            // Do not destroy anything
            return ActiveCollector.EMPTY_CLEANER;
        } else {
            return this.internal.replaceBy(replacement);
        }
    }

}
