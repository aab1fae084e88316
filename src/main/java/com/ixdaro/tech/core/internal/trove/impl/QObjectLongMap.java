package com.ixdaro.tech.core.internal.trove.impl;

import gnu.trove.map.hash.TObjectLongHashMap;

/**
 * Simple custom class to extend {@link TObjectLongHashMap}.
 *
 * @param <K> Key type of the {@link TObjectLongHashMap}.
 */
public class QObjectLongMap<K> extends TObjectLongHashMap<K> {

	/**
	 * Constructor with default values.
	 *
	 * @see TObjectLongHashMap#TObjectLongHashMap()
	 */
	public QObjectLongMap() {
	}

	/**
	 * Constructor setting the value returned when the requested key is not in the map.
	 *
	 * @param noEntryValue The value returned when the requested key is not in the map.
	 * @see TObjectLongHashMap#TObjectLongHashMap(int, float, long)
	 */
	public QObjectLongMap(long noEntryValue) {
		// Capacity 10 and load factor 0.5, the same settings as QObjectIntMap.
		super(10, 0.5F, noEntryValue);
	}

	/**
	 * Constructor setting the value returned when the requested key is not in the map and the
	 * capacity of the map.
	 *
	 * @param noEntryValue The value returned when the requested key is not in the map.
	 * @see TObjectLongHashMap#TObjectLongHashMap(int, float, long)
	 * @param initialCapacity is used by hashmap
	 */
	public QObjectLongMap(long noEntryValue, int initialCapacity) {
		// Only the capacity differs from the single-argument constructor; the load factor stays
		// 0.5.
		super(initialCapacity, 0.5F, noEntryValue);
	}
}
