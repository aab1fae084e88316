package com.ixdaro.tech.core.internal.trove.impl;

import gnu.trove.set.hash.TLongHashSet;

/** {@link TLongHashSet} whose value standing for no value can be chosen. */
public class QLongSet extends TLongHashSet {

	public QLongSet(long noEntryValue) {
		// Initial capacity 10 and load factor 0.5, as in QIntSet.
		super(10, 0.5F, noEntryValue);
	}
}
