package com.ixdaro.activepivot.core.impl.private_.cube.hierarchy.impl;

import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.impl.APatternMatcher;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IPatternMatcher;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IPatternMatcherFactory;

import java.util.regex.Pattern;

/**
 * Base implementation for the {@link IPatternMatcherFactory} interface.
 */
public abstract class APatternMatcherFactory implements IPatternMatcherFactory {

	/** The asterisk string, can be used as a marker for partial or full match */
	public static final String ASTERISK = "*";

	/**
	 * The pattern that removes the consecutive asterisk
	 */
	protected static final Pattern MULTIPLE_ASTERISK_PATTERN = Pattern.compile("\\*+");

	/**
	 * The pattern to be used to separate the elements of the patterns inside a filtering regexp string (it is the
	 * string common to all members)
	 */
	protected static final Pattern SINGLE_ASTERISK_PATTERN = Pattern.compile("\\*");

	/**
	 * A null pattern is rejected; an empty pattern has no asterisk and becomes an equal-string
	 * matcher that matches only the empty string.
	 */
	@Override
	public IPatternMatcher create(String pattern) {
		if (null == pattern) {
			throw new IllegalArgumentException("The pattern cannot be null");
		}

		// Runs of asterisks collapse to one, so "a**b" becomes "a*b" and splitting never yields
		// empty parts between two asterisks.
		final String simplifiedPattern = MULTIPLE_ASTERISK_PATTERN.matcher(pattern).replaceAll(ASTERISK);

		IPatternMatcher matcher;
		if (simplifiedPattern.contains(ASTERISK)) {

			final boolean startsWithAsterisk = simplifiedPattern.startsWith(ASTERISK);
			final boolean endsWithAsterisk = simplifiedPattern.endsWith(ASTERISK);

			// After collapsing, a length of one with an asterisk means the pattern was only
			// asterisks, such as "***", which matches everything.
			if (simplifiedPattern.length() == 1) {
				// There is only "*"
				// return the null filter
				matcher = MatchAllStringMatcher.INSTANCE;
			} else {
				// String.split keeps a leading empty part and drops trailing empty ones: "*ab*c*"
				// gives ["", "ab", "c"], so the start and end flags carry the edge information.
				final String[] patternArray = SINGLE_ASTERISK_PATTERN.split(simplifiedPattern);
				matcher = correctPatternMatcher(simplifiedPattern, patternArray, startsWithAsterisk, endsWithAsterisk);
			}
		} else {
			// No asterisk in the string
			// A matcher for a string with no asterisk
			matcher = getCorrectEqualStringMatcher(simplifiedPattern);
		}

		return matcher;
	}

	protected abstract APatternMatcher correctPatternMatcher(String pattern,
																String[] patternArray,
																boolean startsWithAsterisk,
																boolean endsWithAsterisk);

	protected abstract APatternMatcher getCorrectEqualStringMatcher(String pattern);


	/**
	 * The null {@link IPatternMatcher}.
	 */
	public static class MatchAllStringMatcher implements IPatternMatcher {

		/** The singleton instance */
		public static final MatchAllStringMatcher INSTANCE = new MatchAllStringMatcher();

		/** Protected constructor */
		protected MatchAllStringMatcher() {
			super();
		}

		@Override
		public boolean match(final String s) {
			// Accepts every input, including null.
			return true;
		}

		@Override
		public String getPattern() {
			return ASTERISK;
		}
	}
}
