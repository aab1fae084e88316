/*
 * Descending counterpart of FloatComparator, keyed "FloatReversed" in ComparatorExtendedPlugin;
 * equal only to other instances of exactly this class.
 */
package com.ixdaro.tech.core.private_.ordering;

/** Numeric reverse order. */
public class ReverseFloatComparator extends FloatComparator {

	private static final long serialVersionUID = 60_000L;

	@Override
	public String getType() {
		return "FloatReversed";
	}

	@Override
	public int compare(final Object o1, final Object o2) {
		// compare(x, y) returns super.compare(y, x), which ranks every pair opposite to the
		// parent.
		return super.compare(o2, o1);
	}

	@Override
	public int hashCode() {
		return ReverseFloatComparator.class.hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		return obj != null && obj.getClass() == ReverseFloatComparator.class;
	}

}
