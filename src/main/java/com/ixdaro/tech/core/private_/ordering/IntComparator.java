package com.ixdaro.tech.core.private_.ordering;

import com.ixdaro.tech.core.api.ordering.IComparator;

/** Numeric order of {@link Integer} values. */
public class IntComparator implements IComparator<Object> {

	private static final long serialVersionUID = 60_000L;

	@Override
	public String getType() {
		return "INT";
	}

	@Override
	public int compare(final Object o1, final Object o2) {
		// Integer.compare avoids the overflow of o1 - o2, for example MIN_VALUE - 1. A null
		// operand throws on unboxing.
		return Integer.compare((Integer) o1, (Integer) o2);
	}

	@Override
	public int hashCode() {
		return IntComparator.class.hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		return obj != null && obj.getClass() == IntComparator.class;
	}
}
