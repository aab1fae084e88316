package com.ixdaro.activepivot.core.impl.private_.cube.hierarchy.impl;

import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.impl.APatternMatcher;

/**
 * Case sensitive implementation of {@link IPatternMatcherFactory}.
 */
public class PatternMatcherFactoryCaseSensitive extends APatternMatcherFactory {

	/** Serialization version */
	private static final long serialVersionUID = -9172690689456131872L;

	@Override
	protected APatternMatcher correctPatternMatcher(String pattern,
													String[] patternArray,
													boolean startsWithAsterisk,
													boolean endsWithAsterisk) {
		return new CaseSensitivePatternMatcher(pattern, patternArray, startsWithAsterisk, endsWithAsterisk);
	}

	@Override
	protected APatternMatcher getCorrectEqualStringMatcher(String pattern) {
		return new CaseSensitiveEqualStringMatcher(pattern);
	}

	/**
	 * Case sensitive implementation of {@link IPatternMatcher} for patterns containing asterisks.
	 * <p>
	 * The {@link APatternMatcher} is optimized to deal with consecutive asterisk.
	 */
	protected static class CaseSensitivePatternMatcher extends APatternMatcher {

		/** The array used to split the pattern */
		protected final String[] patternArray;

		/** Is the pattern starting with an asterisk */
		protected final boolean startsWithAsterisk;

		/** Is the pattern ending with an asterisk */
		protected final boolean endsWithAsterisk;

		/**
		 * Constructor.
		 * <p>
		 * The pattern is assumed to be cleared of consecutive asterisks.
		 *
		 * @param pattern             the pattern
		 * @param patternArray        the parts of the pattern between asterisks
		 * @param startsWithAsterisk  is the pattern starting with an asterisk? (optimized wildcard for partial matching)
		 * @param endsWithAsterisk    is the pattern ending with an asterisk? (optimized wildcard for partial matching)
		 */
		public CaseSensitivePatternMatcher(String pattern,
											 String[] patternArray,
											 boolean startsWithAsterisk,
											 boolean endsWithAsterisk) {
			super(pattern);
			this.patternArray = patternArray;
			this.startsWithAsterisk = startsWithAsterisk;
			this.endsWithAsterisk = endsWithAsterisk;
		}

		@Override
		public boolean match(String string) {
			// Null upper and lower arrays are passed because this matcher's helpers compare the
			// original parts exactly.
			return match(string, this.patternArray, null, null, this.startsWithAsterisk, this.endsWithAsterisk);
		}

		/**
		 * Returns the index within this string of the first occurrence
		 * of the specified substring, starting at the specified index.  The integer
		 * returned is the smallest value <i>k</i> such that:
		 * <blockquote><pre>
		 * this.startsWith(str, k) && (k &gt;=
		 * fromIndex)
		 * </pre></blockquote>
		 * is <code>true</code>.
		 *
		 * @param   source      the source string to be analyzed.
		 * @param   target      the substring to search for.
		 * @param   targetUpper the substring to search for in upper case.
		 * @param   targetLower the substring to search for in lower case.
		 * @param   fromIndex   the index to start the search from.
		 * @return the index of the first occurrence of the specified substring,
		 * starting at the specified index,
		 * or {@code -1} if there is no such occurrence.
		 */
		@Override
		protected int indexOf(final String source,
								final String target,
								final String targetUpper,
								final String targetLower,
								int fromIndex) {
			// Plain String methods are enough here because matching is case sensitive; the
			// case-folded arguments are ignored.
			return source.indexOf(target, fromIndex);
		}

		/**
		 * Tests if this string starts with the specified prefix.
		 *
		 * @param   line        the string to analyze
		 * @param   prefix      the prefix.
		 * @param   prefixUpper the prefix in upper case.
		 * @param   prefixLower the prefix in lower case.
		 * @return <code>true</code> if the character sequence represented by the
		 * argument is a prefix of the character sequence represented by
		 * this string; <code>false</code> otherwise.
		 * Note also that <code>true</code> will be returned if the
		 * argument is an empty string or is equal to this
		 * <code>String</code> object as determined by the
		 * {@link #equals(Object)} method.
		 */
		@Override
		protected boolean startsWith(String line,
										String prefix,
										String prefixUpper,
										String prefixLower) {
			return line.startsWith(prefix);
		}

		/**
		 * Tests if this string ends with the specified suffix.
		 *
		 * @param   line        the string to analyze
		 * @param   suffix      the suffix.
		 * @param   suffixUpper the suffix in upper case.
		 * @param   suffixLower the suffix in lower case.
		 * @return <code>true</code> if the character sequence represented by the
		 * argument is a suffix of the character sequence represented by
		 * this object; <code>false</code> otherwise. Note that the
		 * result will be <code>true</code> if the argument is the
		 * empty string or is equal to this <code>String</code> object
		 * as determined by the {@link #equals(Object)} method.
		 */
		@Override
		protected boolean endsWith(String line,
		                           String suffix,
		                           String suffixUpper,
		                           String suffixLower) {
			return line.endsWith(suffix);
		}
	}

	/**
	 * Case sensitive implementation of {@link IPatternMatcher}.
	 * <p>
	 * The pattern does not have the asterisk so we can use the {@link String#equals(Object)} optimization.
	 */

	public static class CaseSensitiveEqualStringMatcher extends APatternMatcher {

		/**
		 * Constructor.
		 *
		 * @param pattern the pattern
		 */
		public CaseSensitiveEqualStringMatcher(String pattern) {
			// The null check comes after the parent constructor because super must be the first
			// call; a null pattern still fails here.
			super(pattern);
			if (null == pattern) {
				throw new IllegalArgumentException("null");
			}
		}

		/**
		 * Do the matching on the string, using the {@link String#equals(Object)} method.
		 *
		 * @param value the string to be tested
		 * @return {@code true} if the string matches.
		 */
		@Override
		public boolean match(String value) {
			// Exact, case-sensitive comparison; a null value returns false.
			return pattern.equals(value);
		}

		/**
		 * Never reached through match, which this class overrides to use equals.
		 */
		@Override
		protected int indexOf(final String source,
								final String target,
								final String targetUpper,
								final String targetLower,
								int fromIndex) {
			// No implementation, should never be called
			return -1;
		}

		@Override
		protected boolean startsWith(String line,
										String prefix,
										String prefixUpper,
										String prefixLower) {
			// No implementation, should never be called
			return false;
		}
		
		@Override
		protected boolean endsWith(String line,
									String suffix,
									String suffixUpper,
									String suffixLower) {
			// No implementation, should never be called
			return false;
		}

	}
}
