package com.ixdaro.tech.core.internal.trove.impl;

import gnu.trove.map.hash.TIntObjectHashMap;

/** {@link TIntObjectHashMap} whose key standing for no key can be chosen. */
public class QIntObjectMap<V> extends TIntObjectHashMap<V> {

	public QIntObjectMap(int noEntryKey) {
		super(10, 0.5F, noEntryKey);
	}

	public QIntObjectMap(int noEntryKey, int initialCapacity) {
		// Same 0.5 load factor, with a chosen starting capacity to avoid early growth.
		super(initialCapacity, 0.5F, noEntryKey);
	}
}
