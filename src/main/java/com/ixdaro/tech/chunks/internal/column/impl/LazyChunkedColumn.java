package com.ixdaro.tech.chunks.internal.column.impl;

import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.internal.IChunk;

/**
 * Chunked column with lazy chunks allocation. All the "empty" chunks are represented
 * with a single shared {@link EmptyChunk} instance.
 *
 * @param <K> Column object value type.
 */
public class LazyChunkedColumn<K> extends ChunkedColumn<K> {

    /** Default chunk size of {@link LazyChunkedColumn} */
    public static final int DEFAULT_CHUNK_SIZE = 256;

    public LazyChunkedColumn() {
        super();
    }

    public LazyChunkedColumn(int dataType, int chunkSize, boolean isTransient, IAllocationSettings allocationSettings) {
        super(dataType, chunkSize, isTransient, allocationSettings);
    }

    public LazyChunkedColumn(int chunkSize, boolean isTransient, IAllocationSettings allocationSettings) {
        this(Types.TYPE_OBJECT, chunkSize, isTransient, allocationSettings);
    }

    @Override
    protected IChunk<K> allocateChunk() {
        // Chunks are created only on first write, so slots stay null until then.
        return null;
    }

    @Override
    protected IChunk<K> getReadableChunk(int position) {
        IChunk<K>[] tmp = this.chunks;

        // Positions past the array or still-null slots read as the shared empty chunk, giving null
        // for every row without allocating.
        IChunk<K> chunk = position < tmp.length ? tmp[position] : EmptyChunk.getSingleton();
        return chunk != null ? chunk : EmptyChunk.getSingleton();
    }

    @Override
    protected IChunk<K> getWritableChunk(int position) {
        IChunk<K>[] tmp = this.chunks;

        // Unlike reads, no bounds fallback: the array must already cover the position or this
        // throws.
        IChunk<K> chunk = tmp[position];
        if (chunk == null) {
            // First write to a slot allocates its real chunk and stores it for later reads.
            chunk = this.getOrCreateChunkFactory().createChunk(this.getChunkSize());
            tmp[position] = chunk;
        }
        return chunk;
    }
}
