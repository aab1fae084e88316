/*
 * Reverses ComparableComparator by swapping the arguments before delegating; equals checks the
 * exact class, so this comparator's equals returns false for a plain ComparableComparator.
 */
package com.ixdaro.tech.core.private_.ordering;

/** Reverse order of Comparable objects. */
public class ReverseComparableComparator extends ComparableComparator {

	/** Serialization ID. */
	private static final long serialVersionUID = 60_000L;

	@Override
	public String getType() {
		return "ComparableReversed";
	}

	@Override
	public int compare(final Object o1, final Object o2) {
		// If super.compare(a, b) is negative, compare(b, a) here returns that same value, so a
		// sorts after b.
		return super.compare(o2, o1);
	}

	@Override
	public int hashCode() {
		return ReverseComparableComparator.class.hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		return obj != null && obj.getClass() == ReverseComparableComparator.class;
	}
}
