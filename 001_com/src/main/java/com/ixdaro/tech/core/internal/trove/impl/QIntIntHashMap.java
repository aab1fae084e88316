package com.ixdaro.tech.core.internal.trove.impl;

import gnu.trove.impl.Constants;
import gnu.trove.map.hash.TIntIntHashMap;

/** {@link TIntIntHashMap} whose value returned for a missing key can be chosen. */
public class QIntIntHashMap extends TIntIntHashMap {

	public QIntIntHashMap() {
	}

	public QIntIntHashMap(int noEntryValue) {
		// Same 0.5 load factor and initial capacity of 10 as QObjectIntMap.
		super(10, 0.5F, Constants.DEFAULT_INT_NO_ENTRY_VALUE, noEntryValue);
	}
}
