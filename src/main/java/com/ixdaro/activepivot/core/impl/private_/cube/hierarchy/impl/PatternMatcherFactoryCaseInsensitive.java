package com.ixdaro.activepivot.core.impl.private_.cube.hierarchy.impl;

import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.impl.APatternMatcher;

/**
 * Case insensitive implementation of {@link IPatternMatcherFactory}.
 */
public class PatternMatcherFactoryCaseInsensitive extends APatternMatcherFactory {

	/** Serialization version */
	private static final long serialVersionUID = -6044539367742052895L;

	@Override
	protected APatternMatcher correctPatternMatcher(String pattern,
													String[] patternArray,
													boolean startsWithAsterisk,
													boolean endsWithAsterisk) {
		return new CaseInsensitivePatternMatcher(pattern, patternArray, startsWithAsterisk, endsWithAsterisk);
	}

	@Override
	protected APatternMatcher getCorrectEqualStringMatcher(String pattern) {
		return new CaseInsensitiveEqualStringMatcher(pattern);
	}

	/**
	 * Case insensitive implementation of {@link IPatternMatcher} for patterns containing asterisks.
	 * <p>
	 * The {@link APatternMatcher} is optimized to deal with consecutive asterisk.
	 */
	protected static class CaseInsensitivePatternMatcher extends APatternMatcher {

		/** The array used to split the pattern */
		protected final String[] patternArray;

		/** The array used to split the pattern and when the pattern is not case sensitive */
		protected final String[] patternArrayUpper;

		/** The array used to split the pattern and when the pattern is not case sensitive */
		protected final String[] patternArrayLower;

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
		public CaseInsensitivePatternMatcher(String pattern,
											 String[] patternArray,
											 boolean startsWithAsterisk,
											 boolean endsWithAsterisk) {
			super(pattern);
			this.patternArray = patternArray;
			this.startsWithAsterisk = startsWithAsterisk;
			this.endsWithAsterisk = endsWithAsterisk;

			// Build the uppercase and lowercase arrays
			patternArrayUpper = new String[patternArray.length];
			patternArrayLower = new String[patternArray.length];
			for (int i = 0; i < patternArray.length; i++) {
				final String currStr = patternArray[i];
				final char[] charArrayUpper = new char[currStr.length()];
				final char[] charArrayLower = new char[currStr.length()];
				for (int j = 0; j < currStr.length(); j++) {
					// Folding goes char by char, so a character whose case mapping changes its
					// length still keeps the same string length, keeping indexes aligned with the
					// source.
					charArrayUpper[j] = Character.toUpperCase(currStr.charAt(j));
					charArrayLower[j] = Character.toLowerCase(currStr.charAt(j));
				}
				patternArrayUpper[i] = new String(charArrayUpper);
				patternArrayLower[i] = new String(charArrayLower);
			}
		}

		@Override
		public boolean match(String string) {
			return match(string,
					this.patternArray,
					this.patternArrayUpper,
					this.patternArrayLower,
					this.startsWithAsterisk,
					this.endsWithAsterisk);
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
			int sourceCount = source.length();
			int targetCount = target.length();

			// Mirrors String.indexOf: an empty target found at or past the end returns the source
			// length, and any other target there returns -1.
			if (fromIndex >= sourceCount) {
				return (targetCount == 0 ? sourceCount : -1);
			}
			if (fromIndex < 0) {
				fromIndex = 0;
			}
			if (targetCount == 0) {
				return fromIndex;
			}

			char firstUpper = targetUpper.charAt(0);
			char firstLower = targetLower.charAt(0);
			// Last start index where the target can still fit; for source length 10 and target
			// length 3 it is 7.
			int max = (sourceCount - targetCount);

			// A character matches if either its upper or its lower form equals the pattern's,
			// which covers letters whose case mappings are not symmetric.
			for (int i = fromIndex; i <= max; i++) {
				/* Look for first character. */
				if (Character.toUpperCase(source.charAt(i)) != firstUpper ||
						Character.toLowerCase(source.charAt(i)) != firstLower) {
					while (++i <= max && Character.toUpperCase(source.charAt(i)) != firstUpper &&
							Character.toLowerCase(source.charAt(i)) != firstLower) {
						// Skip
					}
				}

				/* Found first character, now look at the rest of the target */
				if (i <= max) {
					// The first character matched at i, so comparison resumes at target index 1;
					// end is where j lands once all remaining characters match.
					int j = i + 1;
					int end = j + targetCount - 1;
					for (int k = 1; j < end && (Character.toUpperCase(source.charAt(j)) ==
							targetUpper.charAt(k) ||
							Character.toLowerCase(source.charAt(j)) ==
									targetLower.charAt(k)); j++, k++) {
						// Skip
					}

					// The inner loop stops early on a mismatch, so reaching end means every
					// character matched.
					if (j == end) {
						/* Found whole string. */
						return i;
					}
				}
			}

			return -1;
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
			return startsWith(line, prefix, prefixUpper, prefixLower, 0);
		}

		/**
		 * Tests if the substring of this string beginning at the
		 * specified index starts with the specified prefix.
		 *
		 * @param   line        the string to analyze
		 * @param   prefix      the prefix.
		 * @param   prefixUpper the prefix in upper case.
		 * @param   prefixLower the prefix in lower case.
		 * @param   toffset the index to start the comparison from
		 * @return {@code true} if the character sequence represented by the
		 * argument is a prefix of the substring of this object starting
		 * at index {@code toffset}; {@code false} otherwise.
		 * The result is {@code false} if {@code toffset} is negative
		 * or greater than the length of this
		 * {@code String} object; otherwise the result is the same
		 * as the result of the expression
		 * <pre>
		 * this.substring(toffset).startsWith(prefix)
		 * </pre>
		 */
		protected boolean startsWith(String line,
										String prefix,
										String prefixUpper,
										String prefixLower,
										int toffset) {
			int to = toffset;
			int po = 0;
			int pc = prefix.length();
			// Rejects a negative offset and a prefix too long for the remaining text; this is also
			// where endsWith lands on a suffix longer than the line.
			if ((toffset < 0) || (toffset > line.length() - pc)) {
				return false;
			}
			while (--pc >= 0) {
				if (Character.toUpperCase(line.charAt(to)) != prefixUpper.charAt(po) &&
						Character.toLowerCase(line.charAt(to)) != prefixLower.charAt(po)) {
					return false;
				}
				to++;
				po++;
			}
			return true;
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
		protected boolean endsWith(String line, String suffix, String suffixUpper, String suffixLower) {
			// The suffix is checked as a prefix starting at length minus suffix length; for
			// "Paris" and "IS" that start is 3.
			return startsWith(line, suffix, suffixUpper, suffixLower, line.length() - suffix.length());
		}

	}

	/**
	 * Case insensitive implementation of {@link IPatternMatcher}.
	 * <p>
	 * The pattern does not have the asterisk so we can use the {@link String#equals(Object)} optimization.
	 */
	public static class CaseInsensitiveEqualStringMatcher extends APatternMatcher {

		/**
		 * Constructor.
		 *
		 * @param pattern the pattern
		 */
		public CaseInsensitiveEqualStringMatcher(String pattern) {
			super(pattern);
			if (null == pattern) {
				throw new IllegalArgumentException("null");
			}
		}

		/**
		 * Do the matching on the string, using the {@link String#equalsIgnoreCase(String)} method.
		 *
		 * @param value the string to be tested
		 * @return {@code true} if the string matches.
		 */
		@Override
		public boolean match(String value) {
			// Any null value yields false, since the pattern is never null.
			return pattern.equalsIgnoreCase(value);
		}

		/**
		 * Equal-string matchers override match directly, so the partial-match helpers below are
		 * not reached through match.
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
