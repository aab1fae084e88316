package com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl;

import static org.assertj.core.api.Assertions.assertThat;

import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IEvictionConcurrentMap;

import org.junit.jupiter.api.Test;

/** The eviction map counts the size of the values it holds against its capacity. */
class EvictionConcurrentMapTest {

	@Test
	void putIfAbsentCountsTheSizeOfTheNewValue() {
		final EvictionConcurrentMap<Key, Value> map = new EvictionConcurrentMap<>(2);
		final Key first = new Key();
		final Key second = new Key();
		map.putIfAbsent(first, new Value(first, 2));
		map.putIfAbsent(second, new Value(second, 2));
		assertThat(map.keySet()).containsExactly(second);
	}

	@Test
	void replaceCountsTheSizeOfTheNewValue() {
		final EvictionConcurrentMap<Key, Value> map = new EvictionConcurrentMap<>(4);
		final Key first = new Key();
		final Key second = new Key();
		final Key third = new Key();
		map.putIfAbsent(first, new Value(first, 1));
		map.putIfAbsent(second, new Value(second, 1));
		map.replace(second, new Value(second, 3));
		map.putIfAbsent(third, new Value(third, 1));
		assertThat(map.keySet()).containsExactlyInAnyOrder(second, third);
	}

	@Test
	void putOverAKeyCountsTheSizeOfTheNewValue() {
		final EvictionConcurrentMap<Key, Value> map = new EvictionConcurrentMap<>(4);
		final Key first = new Key();
		final Key second = new Key();
		final Key third = new Key();
		map.put(first, new Value(first, 1));
		map.put(second, new Value(second, 1));
		map.put(second, new Value(second, 3));
		map.put(third, new Value(third, 1));
		assertThat(map.keySet()).containsExactlyInAnyOrder(second, third);
	}

	private static class Key extends AEvictionCacheEntry {
		private int size;

		@Override
		public int getEntrySize() {
			return this.size;
		}

		@Override
		public void setEntrySize(final int entrySize) {
			this.size = entrySize;
		}
	}

	private record Value(Key key, int size) implements IEvictionConcurrentMap.IEvictionConcurrentMapValue<Key> {

		@Override
		public void setKey(final Key key) {
			// The map gives back the key the value was put with.
			assertThat(key).isSameAs(this.key);
		}

		@Override
		public Key getKey() {
			return this.key;
		}

		@Override
		public boolean isEvictable() {
			return true;
		}

		@Override
		public int getSize() {
			return this.size;
		}
	}

}
