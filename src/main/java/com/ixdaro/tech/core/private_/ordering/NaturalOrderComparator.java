package com.ixdaro.tech.core.private_.ordering;

import com.ixdaro.tech.core.internal.util.StringUtil;

/**
 * {@link INaturalOrderComparator} implementation for Objects with a string value, more or less.
 *
 * <p>It performs a natural order comparison on strings.
 */
public class NaturalOrderComparator extends ObjectOrderComparator {

	/** Serial version UID */
	private static final long serialVersionUID = 60200L;

	@Override
	public String getType() {
		return "NaturalOrder";
	}

	@Override
	protected int compareString(String s1, String s2) {
		// The true flag makes the number-aware comparison case-sensitive, giving "file1" < "file2"
		// < "file10".
		return StringUtil.compareNumberAware(s1, s2, true);
	}

	@Override
	public int hashCode() {
		return NaturalOrderComparator.class.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// Equality is by exact class, consistent with hashCode.
		return obj != null && obj.getClass() == NaturalOrderComparator.class;
	}
}
