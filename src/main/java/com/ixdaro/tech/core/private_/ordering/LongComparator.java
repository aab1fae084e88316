package com.ixdaro.tech.core.private_.ordering;

import com.ixdaro.tech.core.api.ordering.IComparator;

/** Numeric order of {@link Long} values. */
public class LongComparator implements IComparator<Object> {

	private static final long serialVersionUID = 60_000L;

	@Override
	public String getType() {
		return "LONG";
	}

	@Override
	public int compare(final Object o1, final Object o2) {
		// Long.compare avoids the overflow of subtraction. A null or non-Long operand throws.
		return Long.compare((Long) o1, (Long) o2);
	}

	@Override
	public int hashCode() {
		return LongComparator.class.hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		return obj != null && obj.getClass() == LongComparator.class;
	}
}
