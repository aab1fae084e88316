package com.ixdaro.tech.aggregation.internal.impl;

import com.ixdaro.tech.aggregation.api.IGenericAggregation;
import com.ixdaro.tech.aggregation.api.IGenericAggregationFunction;
import com.ixdaro.tech.aggregation.api.history.IHistoryGenericAggregationFunction;
import com.ixdaro.tech.aggregation.api.udaf.IUserDefinedAggregation;
import com.ixdaro.tech.aggregation.private_.impl.ChunkHistory;
import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.internal.chunkset.impl.ChunkFactory;
import com.ixdaro.tech.chunks.internal.factory.ChunkFactories;
import com.ixdaro.tech.chunks.internal.factory.IChunkFactory;
import com.ixdaro.tech.chunks.internal.impl.ChunkComposite;

/**
 * Creates the factories of the chunks holding the aggregates of an aggregation.
 */
public final class AggregationChunkFactoryUtil {

	private AggregationChunkFactoryUtil() {
		// Static helpers only.
	}

	/**
	 * Creates the factory of the chunks of the aggregates of an aggregation: a chunk of
	 * histories for a function keeping the history of its values, a chunk of aggregation buffers
	 * for a user defined aggregation, else a chunk of the aggregated type.
	 *
	 * @param aggregation the aggregation
	 * @param isTransient whether the chunks hold transient data
	 * @param allocationSettings the allocation settings of the chunks, may be null
	 * @param <K> the type of the aggregates
	 * @return the factory
	 */
	@SuppressWarnings("unchecked")
	public static <K> IChunkFactory<K> getChunkFactory(
			final IGenericAggregation aggregation,
			final boolean isTransient,
			final IAllocationSettings allocationSettings) {
		final IGenericAggregationFunction function = aggregation.getAggregationFunction();
		// The history test comes before the user defined one, so a history function takes this
		// branch even if its aggregation is also user defined.
		if (function instanceof IHistoryGenericAggregationFunction historyFunction) {
			// The source types are read once and captured by the lambda, so every chunk built by
			// this factory gets the same array.
			final int[] sourceTypes = aggregation.getSourceTypes();
			return new ChunkFactory<>(
					isTransient,
					allocationSettings,
					(allocator, settings, size) -> new ChunkHistory<>(historyFunction, sourceTypes, size));
		} else if (aggregation instanceof IUserDefinedAggregation udaf) {
			final int[] bufferTypes = udaf.getBufferTypes();
			final IChunkFactory<?>[] bufferFactories = new IChunkFactory<?>[bufferTypes.length];
			for (int i = 0; i < bufferTypes.length; ++i) {
				// Buffer chunks get null allocation settings and no marked chunk, whatever the
				// aggregation uses. Only the outer factory receives allocationSettings.
				bufferFactories[i] = ChunkFactories.createChunkFactory(bufferTypes[i], isTransient, null, false);
			}
			return (IChunkFactory<K>) new ChunkFactory<>(
					isTransient,
					allocationSettings,
					(allocator, settings, size) -> new ChunkComposite(bufferTypes, bufferFactories, size));
		} else {
			// Only this branch applies the marked-chunk setting of the aggregation.
			return (IChunkFactory<K>) ChunkFactories.createChunkFactory(
					aggregation.getAggregatedDataType(),
					isTransient,
					allocationSettings,
					aggregation.getChunksSetting().useMarkedChunk());
		}
	}

}
