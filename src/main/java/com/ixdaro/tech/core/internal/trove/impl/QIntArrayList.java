package com.ixdaro.tech.core.internal.trove.impl;

import gnu.trove.list.array.TIntArrayList;

/** {@link TIntArrayList} whose value returned for no element can be chosen. */
public class QIntArrayList extends TIntArrayList {

	public QIntArrayList() {
	}

	public QIntArrayList(int noEntryValue) {
		// Only the value returned for no element differs from the default list.
		super(DEFAULT_CAPACITY, noEntryValue);
	}
}
