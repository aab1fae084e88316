package com.ixdaro.tech.core.private_.ordering;

import com.ixdaro.tech.core.api.ordering.IComparator;

/** Orders {@link Comparable} objects by their natural order, nulls first. */
public class ComparableComparator implements IComparator<Object> {

	private static final long serialVersionUID = 60_000L;

	@Override
	public String getType() {
		return "Comparable";
	}

	@SuppressWarnings("unchecked")
	@Override
	public int compare(final Object o1, final Object o2) {
		// The identity test also covers two nulls, so at most one null reaches the checks below.
		if (o1 == o2) {
			return 0;
		} else if (o1 == null) {
			return -1;
		} else if (o2 == null) {
			return 1;
		}
		// Throws ClassCastException if o1 is not Comparable or does not accept o2's type.
		return ((Comparable<Object>) o1).compareTo(o2);
	}

	@Override
	public int hashCode() {
		return ComparableComparator.class.hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		return obj != null && obj.getClass() == ComparableComparator.class;
	}
}
