package com.ixdaro.tech.core.private_.ordering;

import com.ixdaro.tech.core.api.ordering.IComparator;

/** Numeric order of {@link Float} values. */
public class FloatComparator implements IComparator<Object> {

	private static final long serialVersionUID = 60_000L;

	@Override
	public String getType() {
		return "FLOAT";
	}

	@Override
	public int compare(final Object o1, final Object o2) {
		// Float.compare puts -0.0f before 0.0f and NaN after every value. A null or non-Float
		// operand throws.
		return Float.compare((Float) o1, (Float) o2);
	}

	@Override
	public int hashCode() {
		return FloatComparator.class.hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		return obj != null && obj.getClass() == FloatComparator.class;
	}
}
