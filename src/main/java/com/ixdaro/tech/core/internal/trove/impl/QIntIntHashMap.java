package com.ixdaro.tech.core.internal.trove.impl;

import gnu.trove.TCollections;
import gnu.trove.impl.Constants;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntIntHashMap;

/** {@link TIntIntHashMap} whose value returned for a missing key can be chosen. */
public class QIntIntHashMap extends TIntIntHashMap {

	/** The empty map, which cannot be modified. */
	public static final TIntIntMap EMPTY_MAP = TCollections.unmodifiableMap(new TIntIntHashMap(0));

	public QIntIntHashMap() {
	}

	public QIntIntHashMap(int noEntryValue) {
		// Same 0.5 load factor and initial capacity of 10 as QObjectIntMap.
		super(10, 0.5F, Constants.DEFAULT_INT_NO_ENTRY_VALUE, noEntryValue);
	}

	/**
	 * Inverts a map: each value becomes the key of its key. When several keys share a value, one of
	 * them is kept.
	 *
	 * @param map the map to invert
	 * @return a new map, from the values of the given map to their keys, whose value for a missing
	 *     key is the one of the given map
	 */
	public static QIntIntHashMap invert(final TIntIntMap map) {
		// Keeps the missing-key value of the given map, so lookups in both maps miss the same way.
		final QIntIntHashMap inverted = new QIntIntHashMap(map.getNoEntryValue());
		map.forEachEntry((key, value) -> {
			// A later entry with the same value overwrites the earlier key, so the key that is
			// kept follows the iteration order of the given map.
			inverted.put(value, key);
			// Returning true continues over every entry.
			return true;
		});
		return inverted;
	}
}
