/*
 * A Trove hash set of Point objects; the extra add overload wraps a raw int array in a new Point
 * before inserting it.
 */
package com.ixdaro.tech.dictionaries.internal.impl;

import gnu.trove.set.hash.THashSet;

public class PointSet extends THashSet<Point>{
	
	private static final long serialVersionUID = -6277509L;

	public PointSet() {
		super();
	}

	public PointSet(int initialCapacity) {
		super(initialCapacity);
	}

	public PointSet(int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor);
	}
	
	public boolean add(final int[] point) {
		return super.add(new Point(point));
	}
}
