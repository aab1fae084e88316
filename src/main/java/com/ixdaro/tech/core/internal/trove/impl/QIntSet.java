package com.ixdaro.tech.core.internal.trove.impl;

import gnu.trove.TIntCollection;
import gnu.trove.set.hash.TIntHashSet;

/** {@link TIntHashSet} whose value standing for no value can be chosen. */
public class QIntSet extends TIntHashSet {

	public QIntSet(int noEntryValue) {
		super(10, 0.5F, noEntryValue);
	}

	public QIntSet(int initialCapacity, int noEntryValue) {
		super(initialCapacity, 0.5F, noEntryValue);
	}

	public QIntSet(int[] values, int noEntryValue) {
		// Sized to the number of values, so adding them needs no early growth. Duplicates are
		// stored once.
		this(values.length, noEntryValue);
		addAll(values);
	}

	public QIntSet(TIntCollection values, int noEntryValue) {
		this(values.size(), noEntryValue);
		addAll(values);
	}
}
