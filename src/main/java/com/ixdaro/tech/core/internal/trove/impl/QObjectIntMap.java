package com.ixdaro.tech.core.internal.trove.impl;

import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.Map;

/**
 * Simple custom class to extend {@link TObjectIntHashMap}.
 *
 * @param <K> Key type of the {@link TObjectIntHashMap}.
 */
public class QObjectIntMap<K> extends TObjectIntHashMap<K> {

	/**
	 * Constructor with default values.
	 *
	 * @see TObjectIntHashMap#TObjectIntHashMap()
	 */
	public QObjectIntMap() {
	}

	/**
	 * Constructor setting the value returned when the requested key is not in the map.
	 *
	 * @param noEntryValue The value returned when the requested key is not in the map.
	 * @see TObjectIntHashMap#TObjectIntHashMap(int, float, int)
	 */
	public QObjectIntMap(int noEntryValue) {
		// The load factor of 0.5 keeps the table at most half full, trading memory for shorter
		// probe chains; the initial capacity is 10.
		super(10, 0.5F, noEntryValue);
	}

	/**
	 * Constructor setting the value returned when the requested key is not in the map and the
	 * capacity of the map.
	 *
	 * @param noEntryValue The value returned when the requested key is not in the map.
	 * @param initialCapacity which is used by underlying hashmap.
	 * @see TObjectIntHashMap#TObjectIntHashMap(int, float, int)
	 */
	public QObjectIntMap(int noEntryValue, int initialCapacity) {
		// Same 0.5 load factor as the single-argument constructor, with a caller-chosen capacity.
		super(initialCapacity, 0.5F, noEntryValue);
	}

	/**
	 * Transforms a Map<String, Integer> into a TObjectIntMap<String>.
	 *
	 * @param map the Map to be transformed.
	 * @param noEntryValue the value returned when the requested key is not in the map.
	 * @return the new TObjectIntMap<String>.
	 */
	public static TObjectIntMap<String> stringIntMaptoTObjectIntMap(
			final Map<String, Integer> map,
			final int noEntryValue) {

		// A plain TObjectIntHashMap is built here, not a QObjectIntMap, with the same capacity and
		// load factor as the constructors.
		final TObjectIntMap<String> columnNameMap =
				new TObjectIntHashMap<>(10, 0.5F, noEntryValue);

		// A null input map yields an empty map, not an exception.
		if (map != null) {
			for (Map.Entry<String, Integer> entry : map.entrySet()) {
				// Unboxing a null Integer value throws NullPointerException.
				columnNameMap.put(entry.getKey(), entry.getValue());
			}
		}

		return columnNameMap;
	}

	/**
	 * Transforms a Map<Integer, String> into a TObjectIntMap<String>.
	 *
	 * @param map the Map to be transformed.
	 * @param noEntryValue The value returned when the requested key is not in the map.
	 * @return the new TObjectIntMap<String>.
	 */
	public static TObjectIntMap<String> intStringMaptoTObjectIntMap(
			final Map<Integer, String> map,
			final int noEntryValue) {

		final TObjectIntMap<String> columnNameMap =
				new TObjectIntHashMap<>(10, 0.5F, noEntryValue);

		if (map != null) {
			for (Map.Entry<Integer, String> entry : map.entrySet()) {
				// Keys and values swap roles, so duplicate strings keep whichever integer the
				// entry set iterates last.
				columnNameMap.put(entry.getValue(), entry.getKey());
			}
		}

		return columnNameMap;
	}
}
