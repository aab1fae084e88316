package com.ixdaro.tech.observability.internal.memory;

import com.ixdaro.tech.observability.api.memory.IMemoryMonitored;

import java.util.HashSet;

/**
 * Internal version of {@link IMemoryMonitored} that provides custom visit capabilities.
 * This should not be used directly by clients. {@link IMemoryMonitored} does provide everything
 * that they need.
 * <p>
 * Do not use this interface, except if you know what you are doing!
 *
 */
public interface IInternalMemoryMonitored extends IMemoryMonitored {

	@Override
	default AMemoryStatistic getMemoryStatistic() {
		// By default each block is visited only the first time its seed is seen, through a fresh
		// collector made on every call.
		return getMemoryStatistic(IMemoryCollector.deduplicateBlocks());
	}

	/**
	 * Returns the current object memory statistic, and those of the stored contents.
	 * <p>
	 * Custom visit capabilities allow advanced users to, for example, filter out unwanted memory "blocks".
	 * Note that it may result in negative values when retrieving retained memory if children statistics
	 * are not taken into account in the filtering process.
	 *
	 * @param _collector The collector to use, cannot be <code>null</code>.
	 * @return the current memory statistic of the object
	 */
	AMemoryStatistic getMemoryStatistic(final IMemoryCollector _collector);

	/**
	 * Filter deciding which memory blocks are visited while collecting memory statistics.
	 */
	interface IMemoryCollector {

		/**
		 * Whether the content of a block should be visited, based on its {@code blockSeedId}.
		 *
		 * @param blockSeed the block's seed
		 * @return {@code true} iif the block's content should be visited
		 */
		boolean canVisit(int blockSeed);

		/**
		 * Gets whether a memory resource should be visited: only blocks are filtered, by their seed.
		 *
		 * @param kind the kind of memory statistics the monitored object produces
		 * @param identifier identifier of the memory resource, the seed of a block
		 * @return whether the monitored object can be visited
		 */
		default boolean canVisit(MemoryStatisticKind kind, long identifier) {
			return kind != MemoryStatisticKind.BLOCK || canVisit((int) identifier);
		}

		/**
		 * @return a {@link IMemoryCollector} configured to keep all visited blocks.
		 */
		static IMemoryCollector withoutFilter() {
			return blockSeed -> true;
		}

		/**
		 * @return an {@link IMemoryCollector} configured to keep only the first visit of a given block.
		 */
		static IMemoryCollector deduplicateBlocks() {
			// The set belongs to this one collector, so deduplication spans a single collection
			// pass and is not thread-safe.
			final HashSet<Integer> uniqueIdentifiers = new HashSet<>();
			// HashSet.add returns false for a seed it already holds, so repeat blocks are skipped.
			return id -> uniqueIdentifiers.add(id);
		}
	}
}
