package com.ixdaro.tech.core.internal.trove.impl;

import gnu.trove.set.hash.TIntHashSet;

/** {@link TIntHashSet} created with a single value. */
public class QIntSingletonSet extends TIntHashSet {

	public QIntSingletonSet(int value) {
		// Capacity 1 and load factor 0.5. The no-entry value stays the default one.
		super(1, 0.5F);
		add(value);
	}
}
