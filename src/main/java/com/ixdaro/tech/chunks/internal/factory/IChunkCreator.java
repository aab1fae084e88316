package com.ixdaro.tech.chunks.internal.factory;

import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkAllocator;

/**
 * Creates new instances of {@link IChunk} given allocation parameters and a size.
 * Implementations of this interface are expected to implement logic for creating new {@link IChunk}
 * instances. They do not govern this allocation and frees using a budget. That need is answered by
 * the {@link IChunkAllocator} instance passed as parameter.
 */
@FunctionalInterface
public interface IChunkCreator<T> {

    /**
     * Creates a {@link IChunk} according to the specified parameters.
     *
     * @param chunkAllocator the {@link IChunkAllocator} to use for creating the chunk.
     * @param allocationSettings the {@link IAllocationSettings} to use when creating the new
     *     {@link IChunk}
     * @param items the number of items inside the generated {@link IChunk}
     * @return the generated instance of {@link IChunk}
     */
    IChunk<T> createChunk(
            IChunkAllocator chunkAllocator, IAllocationSettings allocationSettings, int items);

    /** {@link IChunkCreator} for double. */
    IChunkCreator<Double> DOUBLE_CHUNK_CREATOR =
            (chunkAllocator, allocationSettings, size) ->
                    chunkAllocator.allocateChunkDouble(size, false);

    /** {@link IChunkCreator} for double accepting nulls. */
    IChunkCreator<Double> DOUBLE_NULLABLE_CHUNK_CREATOR =
            (chunkAllocator, allocationSettings, size) ->
                    chunkAllocator.allocateChunkDouble(size, true);

    /** {@link IChunkCreator} for float. */
    IChunkCreator<Float> FLOAT_CHUNK_CREATOR =
            (chunkAllocator, allocationSettings, size) ->
                    chunkAllocator.allocateChunkFloat(size, false);

    /** {@link IChunkCreator} for float accepting nulls. */
    IChunkCreator<Float> FLOAT_NULLABLE_CHUNK_CREATOR =
            (chunkAllocator, allocationSettings, size) ->
                    chunkAllocator.allocateChunkFloat(size, true);

    /** {@link IChunkCreator} for long. */
    IChunkCreator<Long> LONG_CHUNK_CREATOR =
            (chunkAllocator, allocationSettings, size) ->
                    chunkAllocator.allocateChunkLong(size, false);

    /** {@link IChunkCreator} for long accepting nulls. */
    IChunkCreator<Long> LONG_NULLABLE_CHUNK_CREATOR =
            (chunkAllocator, allocationSettings, size) ->
                    chunkAllocator.allocateChunkLong(size, true);

    /** {@link IChunkCreator} for integer. */
    IChunkCreator<Integer> INT_CHUNK_CREATOR =
            (chunkAllocator, allocationSettings, size) ->
                    chunkAllocator.allocateChunkInteger(size, false);

    /** {@link IChunkCreator} for integer accepting nulls. */
    IChunkCreator<Integer> INT_NULLABLE_CHUNK_CREATOR =
            (chunkAllocator, allocationSettings, size) ->
                    chunkAllocator.allocateChunkInteger(size, true);

    /** {@link IChunkCreator} for objects. */
    IChunkCreator<Object> OBJECT_CHUNK_CREATOR =
            (chunkAllocator, allocationSettings, size) -> chunkAllocator.allocateChunkObject(size);

    /** {@link IChunkCreator} for booleans. */
    IChunkCreator<Boolean> BOOLEAN_CHUNK_CREATOR =
            (chunkAllocator, allocationSettings, size) ->
                    chunkAllocator.allocateChunkBoolean(size, false);

    /** {@link IChunkCreator} for booleans accepting nulls. */
    IChunkCreator<Boolean> BOOLEAN_NULLABLE_CHUNK_CREATOR =
            (chunkAllocator, allocationSettings, size) ->
                    chunkAllocator.allocateChunkBoolean(size, true);
}
