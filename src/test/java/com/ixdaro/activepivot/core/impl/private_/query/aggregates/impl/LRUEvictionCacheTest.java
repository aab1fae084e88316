package com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

/** The LRU eviction cache keeps its access queue count in line with the queue. */
class LRUEvictionCacheTest {

	@Test
	void drainingAnAccessToAnEvictedEntryEmptiesTheAccessCount() {
		final LRUEvictionCache cache = new LRUEvictionCache(10, 100, 1);
		final AEvictionCacheEntry entry = new AEvictionCacheEntry() {};
		cache.addNewEntry(entry);
		assertThat(cache.evict(1)).containsExactly(entry);
		cache.markAccessed(entry);
		cache.evict(1);
		assertThat(cache.accessQueueSize.get()).isZero();
	}

}
