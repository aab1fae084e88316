package com.ixdaro.tech.core.private_.ordering;

import com.ixdaro.tech.core.api.ordering.IComparator;

/** Numeric order of {@link Double} values. */
public class DoubleComparator implements IComparator<Object> {

	private static final long serialVersionUID = 60_000L;

	@Override
	public String getType() {
		return "DOUBLE";
	}

	@Override
	public int compare(final Object o1, final Object o2) {
		// Double.compare puts -0.0 before 0.0 and NaN after every value. A null or non-Double
		// operand throws.
		return Double.compare((Double) o1, (Double) o2);
	}

	@Override
	public int hashCode() {
		return DoubleComparator.class.hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		return obj != null && obj.getClass() == DoubleComparator.class;
	}
}
