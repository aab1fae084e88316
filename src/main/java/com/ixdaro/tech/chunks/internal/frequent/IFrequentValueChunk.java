package com.ixdaro.tech.chunks.internal.frequent;

import com.ixdaro.tech.chunks.internal.IChunk;

/**
 *
 * Marker interface for {@link IChunk} implementations optimized for frequent values
 *
 * @param <K> type of the underlying primitive in the chunk
 */
public interface IFrequentValueChunk<K> extends IChunk<K> {
}
