package com.ixdaro.tech.core.internal.trove.impl;

import com.ixdaro.tech.core.internal.trove.IIntIntMultiMap;

import gnu.trove.list.TIntList;
import gnu.trove.map.hash.TIntObjectHashMap;

/** {@link IIntIntMultiMap} holding the values of each key in a {@link TIntList}. */
public class IntIntArrayListMultiMap extends TIntObjectHashMap<TIntList> implements IIntIntMultiMap<TIntList> {

	/**
	 * Constructor.
	 *
	 * @param noEntryKey the key that stands for no key
	 */
	public IntIntArrayListMultiMap(int noEntryKey) {
		// Initial capacity 10 and load factor 0.5 keep the table at most half full before it
		// grows.
		super(10, 0.5F, noEntryKey);
	}
}
