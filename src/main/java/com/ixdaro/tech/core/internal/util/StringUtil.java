package com.ixdaro.tech.core.internal.util;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/** String utility class. */
public class StringUtil {

	private StringUtil() {
		// Hide constructor
	}

	/**
	 * Joins the input values with the separator, and will throw an {@link IllegalArgumentException}
	 * if a value contains the separator.
	 *
	 * @param exceptionMessageBuilder Function building an exception message given a conflicting value.
	 * @param separator Separator character.
	 * @param values Values to join.
	 * @return Joined values.
	 */
	public static String join(
			final UnaryOperator<String> exceptionMessageBuilder,
			final String separator,
			final String... values) {
		for (final String value : values) {
			// Checked before joining so that the result can always be split back into the same
			// values.
			if (value.contains(separator)) {
				throw new IllegalArgumentException(exceptionMessageBuilder.apply(value));
			}
		}

		return String.join(separator, values);
	}

	/**
	 * Append the elements of a collection into a single string, separated by a separator. Those
	 * string will be added to a {@link StringBuilder}.
	 *
	 * @param items Element to separate with the separator.
	 * @param separator Separator used to separate each element.
	 * @param out {@link StringBuilder} object use to append a string less costly.
	 */
	public static void join(Collection<String> items, String separator, StringBuilder out) {
		// The separator goes before every item but the first, so an empty collection appends
		// nothing.
		boolean first = true;
		for (final String s : items) {
			if (!first) {
				out.append(separator);
			}
			out.append(s);
			first = false;
		}
	}

	/**
	 * This method separates a String into an array of String using a separator. As the String
	 * contains all potential separator characters, we need an escape character to escape the
	 * separator and avoid any conflict.
	 *
	 * @param value Element to separate with the separator.
	 * @param separator Separator used to separate each element.
	 * @param escape Escape character used to escape the separator.
	 * @return The array of String.
	 */
	public static String[] split(String value, String separator, char escape) {
		// The negative lookbehind skips a separator preceded by the escape char; the escape char
		// itself stays in the returned parts.
		final String regex =
				"(?<!" + Pattern.quote(String.valueOf(escape)) + ")" + Pattern.quote(separator);
		// String.split drops trailing empty strings, so a value ending with separators loses those
		// empty items.
		return value.split(regex);
	}

	/**
	 * Returns a string containing all the items of {@code items} separated by one
	 * {@code separator} char.
	 *
	 * <p>
	 * In joined items, any {@code separator} char is replaced by the {@code escape} char followed
	 * by the separator twice.
	 *
	 * @param separator The separator character.
	 * @param escape The escaping character.
	 * @param items The items to join.
	 * @return The escaped string
	 */
	public static String joinAndEscape(char separator, char escape, String... items) {
		return joinAndEscape(Arrays.asList(items), separator, escape);
	}

	/**
	 * Returns a string containing all the items of {@code items} separated by one
	 * {@code separator} char.
	 *
	 * <p>
	 * In joined items, any {@code separator} char is replaced by the {@code escape} char followed
	 * by the separator twice.
	 *
	 * @param items The items to join.
	 * @param separator The separator character.
	 * @param escape The escaping character.
	 * @return The escaped string
	 */
	public static String joinAndEscape(Iterable<String> items, char separator, char escape) {
		// With equal chars, an escaped separator could not be told apart from a real one.
		if (escape == separator) {
			throw new IllegalArgumentException(
					"The escape character cannot be equal to the separator :" + escape);
		}
		final StringBuilder sb = new StringBuilder();
		final String sep = String.valueOf(separator);
		boolean first = true;
		for (final String s : items) {
			if (!first) {
				sb.append(sep);
			} else {
				first = false;
			}
			// Each separator inside an item becomes escape plus two separators, e.g. "a,b" with
			// ',' and '\\' becomes "a\\,,b", which splitAndUnescape reads back as "a,b".
			sb.append(escape(s, sep, escape + sep));
		}
		return sb.toString();
	}

	/**
	 * Performs the inverse operation of {@link #joinAndEscape(Iterable, char, char)}.
	 *
	 * @param value The string to unescape.
	 * @param separator The separator character.
	 * @param escape The escaping character.
	 * @return The unescaped items
	 */
	public static String[] splitAndUnescape(String value, char separator, char escape) {
		// Items are built char by char because a lone separator ends an item while escape plus two
		// separators is literal text.
		final var splitValues = new ArrayList<String>(3);

		final int length = value.length();
		final var currentString = new StringBuilder();
		for (int i = 0; i < length; i++) {
			final char current = value.charAt(i);
			if (current == escape) {
				// The escaped form is escape followed by two separators, so three chars must
				// remain from here; a shorter tail is kept as literal text.
				if (i + 2 < length) {
					final char next = value.charAt(i + 1);
					final char afterNext = value.charAt(i + 2);
					if (next == separator && afterNext == separator) {
						// the following char is a separator
						// and the separator is also escaped!
						// so we escape only the separator
						currentString.append(separator);
						// Skip both separators of the escape sequence; the loop's own increment
						// then moves past the last one.
						i += 2;
					} else {
						// An escape not followed by two separators is ordinary text and is kept as
						// is.
						currentString.append(current);
					}
				} else {
					currentString.append(current);
				}
			} else {
				if (current == separator) {
					splitValues.add(currentString.toString());
					currentString.setLength(0);
				} else {
					currentString.append(current);
				}
			}
		}
		// The last item has no trailing separator, so it is added here; an empty input therefore
		// yields one empty item.
		splitValues.add(currentString.toString());
		return splitValues.toArray(new String[0]);
	}

	/**
	 * Returns <code>true</code> if <code>value</code> is an escaped string obtained with usage of
	 * {@link #joinAndEscape(char, char, String...)} with the same parameters.
	 *
	 * @param value A string to test
	 * @param separator The separator character for key parts.
	 * @param escape The escape character.
	 * @return <code>true</code> if the string has separators, <code>false</code> oth.
	 */
	public static boolean hasSeparation(String value, char separator, char escape) {
		final int length = value.length();
		final String escapeSequence = String.valueOf(escape) + separator + separator;
		for (int i = 0; i < length; i++) {
			if (value.startsWith(escapeSequence, i)) {
				// Skip the two separators of the escape sequence; the loop increment skips past
				// the escape char's position overall.
				i += 2; // We skip the escaped separator (twice separators after escape character)
			} else if (value.charAt(i) == separator) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Escapes a string so that each {@code toEscape} occurrence is prefixed by {@code escape}. On
	 * escaped elements, {@link #unescape(String, char, char)} performs the inverse of
	 * {@link #escape(String, char, char)}
	 *
	 * <p>
	 * For instance, {@code escape("a'b", '\'', '\\')} will return {@code a\'b}.
	 *
	 * @param value The value to escape
	 * @param toEscape The char to escape
	 * @param escape The escaping char
	 * @return The escaped value
	 */
	public static String escape(String value, String toEscape, String escape) {
		// Both sides are quoted so regex metacharacters in toEscape or escape, and '$' or '\\' in
		// the replacement, are taken literally.
		return value.replaceAll(Pattern.quote(toEscape), Matcher.quoteReplacement(escape + toEscape));
	}

	/**
	 * Escapes a string so that each {@code toEscape} char is prefixed by {@code escape}. On
	 * escaped elements, {@link #unescape(String, char, char)} performs the inverse of
	 * {@link #escape(String, char, char)}
	 *
	 * <p>
	 * For instance, {@code escape("a'b", '\'', '\\')} will return {@code a\'b}.
	 *
	 * @param value The value to escape
	 * @param toEscape The char to escape
	 * @param escape The escaping char
	 * @return The escaped value
	 */
	public static String escape(String value, char toEscape, char escape) {
		return escape(value, String.valueOf(toEscape), String.valueOf(escape));
	}

	/**
	 * Unescapes a string on which {@link #escape(String, char, char)} has been performed.
	 *
	 * @param value The value to unescape
	 * @param toUnescape The char to unescape
	 * @param escape The escaping char
	 * @return The unescaped value
	 */
	public static String unescape(final String value, char toUnescape, char escape) {
		return value.replaceAll(
				Pattern.quote(String.valueOf(escape) + toUnescape),
				Matcher.quoteReplacement(String.valueOf(toUnescape)));
	}

	/**
	 * Computes the Levenshtein distance between two strings.
	 *
	 * @param s1 A string.
	 * @param s2 The other string.
	 * @return The Levenshtein distance.
	 */
	public static int distanceLevenshtein(final String s1, final String s2) {
		// Comparison is case-insensitive: "ABC" and "abc" are at distance 0.
		final String string1 = s1.toLowerCase();
		final String string2 = s2.toLowerCase();
		final int n1 = string1.length();
		final int n2 = string2.length();
		// Only one row of the distance table is kept; costs[j] holds the distance from the current
		// prefix of string1 to the first j chars of string2.
		int[] costs = new int[n2 + 1];
		for (int j = 0; j <= n2; j++) {
			costs[j] = j;
		}
		for (int i = 1; i <= n1; i++) {
			costs[0] = i;
			// nw holds the diagonal value from the previous row before costs[j] is overwritten.
			int nw = i - 1;
			for (int j = 1; j <= n2; j++) {
				// Minimum of deletion or insertion (1 + neighbour) and substitution (diagonal, +1
				// only when chars differ).
				final int cj =
						Math.min(
								1 + Math.min(costs[j], costs[j - 1]),
								string1.charAt(i - 1) == string2.charAt(j - 1) ? nw : nw + 1);
				nw = costs[j];
				costs[j] = cj;
			}
		}
		return costs[n2];
	}

	/**
	 * Identifies the most similar strings from an input string, using a closely related string
	 * notion named the Levenshtein distance. The threshold allows to spot the strings with a
	 * distance inferior to it.
	 *
	 * @param input Input string, the closestStrings must be as similar as possible to it.
	 * @param candidates Strings from which are selected the most similar ones to the input.
	 * @param distanceThreshold Distance inferior to the threshold between candidates and input
	 *     strings, so that the string is returned.
	 * @return A list of similar strings, all inferior to the threshold, and ordered.
	 */
	public static List<String> identifyClosestStrings(
			final String input, final List<String> candidates, final int distanceThreshold) {
		// Collectors.toMap throws IllegalStateException on duplicate candidates.
		final Map<String, Integer> closestMatchesWithDistances =
				candidates.stream()
						.collect(
								Collectors.toMap(Function.identity(), candidate -> distanceLevenshtein(input, candidate)));

		// The threshold is exclusive: with threshold 2 only distances 0 and 1 are kept. Equal
		// distances have no fixed order.
		return closestMatchesWithDistances.entrySet().stream()
				.filter(entry -> entry.getValue() < distanceThreshold)
				.sorted(Map.Entry.comparingByValue())
				.map(Map.Entry::getKey)
				.toList();
	}

	/**
	 * Uses a pattern string and a {@code Map<String, String> parameters} defined by
	 * {@code parm_1: value_1, ...parm_n: value_n}. For each entry, returns the message string with
	 * &#37;{parm_i} replaced by value_i. Any &#37;n is replaced by the line separator.
	 *
	 * @param format the string containing the parameters to format
	 * @param parameters a map from parameter name to its value
	 * @return the formatted string
	 */
	public static String format(String format, Map<String, String> parameters) {
		String out = format;
		for (final Map.Entry<String, String> arg : parameters.entrySet()) {
			// Each key is replaced literally; a value that itself contains "%{...}" may be
			// replaced again by a later entry.
			out =
					Pattern.compile(Pattern.quote("%{" + arg.getKey() + "}"))
							.matcher(out)
							.replaceAll(Matcher.quoteReplacement(arg.getValue()));
		}
		// "%n" is replaced after the parameters, so a "%n" inside a parameter value also becomes a
		// line separator.
		out = Pattern.compile(Pattern.quote("%n")).matcher(out).replaceAll(System.lineSeparator());
		return out;
	}

	/**
	 * Returns the first group of the first match of a regex in a string, or {@code null} if
	 * nothing matches.
	 *
	 * @param str the input string
	 * @param pattern the regex pattern defining the potential subpart to extract
	 * @return the matching subpart, or {@code null} if there is no match
	 */
	public static String getSubstringFromPattern(String str, String pattern) {
		final var compiledPattern = Pattern.compile(pattern);
		final var matcher = compiledPattern.matcher(str);

		// Only dealing with one group
		if (matcher.find()) {
			// The pattern must have at least one group, otherwise group(1) throws
			// IndexOutOfBoundsException.
			return matcher.group(1);
		}

		return null;
	}

	/**
	 * Generates a randomized secure alphanumeric string of given size using a secure
	 * {@link SecureRandom} object as a random source.
	 *
	 * @param size the size of the generated string
	 * @return the generated string
	 */
	public static String generateRandomString(int size) {
		// We use the alphanumeric radix
		final int radix = "abcdefghijklmnopqrstuvwxyz0123456789".length();

		// 64 extra bits beyond those needed for the given size, so that the string is long enough
		// and its leading digits are not biased
		final var bitSize =
				(int)
						Math.ceil(
								size * (Math.log(radix) / Math.log(2)) + 64
						);

		final var secureRandom = new SecureRandom();
		// The value is non-negative already; abs() keeps toString free of a leading minus sign.
		final var randomBigInt = new BigInteger(bitSize, secureRandom);
		// substring throws if the number has fewer digits than size, which the extra 64 bits make
		// unlikely but not impossible.
		return randomBigInt.abs().toString(radix).substring(0, size);
	}

	/**
	 * Checks that the string to validate is not blank.
	 *
	 * @param value the string to validate.
	 * @param valueLabel the name or description of the validated parameter
	 * @return the validated string.
	 * @throws IllegalArgumentException if the string to validate is blank.
	 */
	public static String requireNotBlank(final String value, final String valueLabel) {
		// Empty and whitespace-only strings are rejected; null passes.
		if (value != null && value.isBlank()) {
			throw new IllegalArgumentException("The value '" + valueLabel + "' cannot be blank.");
		}
		return value;
	}

	/**
	 * Checks that the string to validate is not {@code null} nor a blank String.
	 *
	 * @param value the string to validate.
	 * @param valueLabel the name or description of the validated parameter.
	 * @return the validated string.
	 * @throws NullPointerException if the string to validate is {@code null} or an
	 *     {@link IllegalArgumentException} if the String to validate is blank.
	 */
	public static String requireNonNullNorBlank(final String value, final String valueLabel) {
		if (null == value) {
			throw new NullPointerException("The value '" + valueLabel + "' cannot be null.");
		}

		return requireNotBlank(value, valueLabel);
	}

	/**
	 * Returns <code>true</code> if the content of {@link String} objects are the same, otherwise
	 * <code>false</code>. If <code>caseSensitive</code> is <code>true</code>
	 * <code>string1.equals(string2)</code> is returned. Otherwise, <code>
	 * string1.equalsIgnoreCase(string2)</code> is returned.
	 *
	 * @param string1 First value for comparison
	 * @param string2 Second value for comparison
	 * @param caseSensitive <code>true</code> if the string has to be case sensitive, otherwise <code>
	 *     false</code>
	 * @return <code>true</code> when the content of {@link String} objects are the same, otherwise
	 *     <code>false</code>
	 */
	public static boolean equals(String string1, String string2, boolean caseSensitive) {
		if (caseSensitive) {
			// string1 must not be null; string2 may be null and then gives false.
			return string1.equals(string2);
		} else {
			return string1.equalsIgnoreCase(string2);
		}
	}

	/**
	 * Compares two strings, with number-aware ordering.
	 *
	 * <p>The returned value follows the strings natural ordering definition. This implementation
	 * differs from {@link String#compareTo} in that:
	 *
	 * <ol>
	 *   <li>embedded numbers are considered and compared <b>numerically</b>:
	 *       <ul>
	 *         <li>leading zeroes are ignored;</li>
	 *         <li>
	 *             fragments containing more digits are <b>always</b> considered greater than those
	 *             with fewer digits.
	 *         </li>
	 *       </ul>
	 *   </li>
	 *   <li>
	 *       when acting in insensitive case setting, characters are compared as
	 *       if they had always the same case.
	 *   </li>
	 * </ol>
	 *
	 * @param s1 the first string when comparing, {@code a} in the equation {@code a} compare {@code b}
	 * @param s2 the second string when comparing, {@code b} in the equation {@code a} compare {@code b}
	 * @param isCaseSensitive {@code true} to compare following a case sensitive logic, {@code false} to compare following a case insensitive logic
	 * @return a negative integer, zero, or a positive integer as the first argument is respectively less than, equal to, or greater than the second.
	 */
	@SuppressWarnings("checkstyle:MultipleVariableDeclarations")
	public static int compareNumberAware(String s1, String s2, boolean isCaseSensitive) {
		final int len1 = s1.length();
		final int len2 = s2.length();
		final int minLen = Math.min(len1, len2);

		// i is shared by both strings. After a numeric run the runs end at the same index, because
		// equal runs have equal length.
		for (int i = 0; i < minLen; ) {
			char c1 = s1.charAt(i);
			char c2 = s2.charAt(i);

			// If both the characters are digits, do a numeric comparison
			if (Character.isDigit(c1) && Character.isDigit(c2)) {
				final int end1 = digitRunEnd(s1, i, len1);
				final int end2 = digitRunEnd(s2, i, len2);
				final int cmp = compareNumericRuns(i, s1, end1, s2, end2);
				if (cmp != 0) {
					return cmp;
				}
				// Skip the numeric runs
				i = end1;
			} else {
				final int cmp = compareChars(c1, c2, isCaseSensitive);
				if (cmp != 0) {
					return cmp;
				}
				i++;
			}
		}

		// A string that is a prefix of the other sorts first. For case-insensitive ties, compareTo
		// breaks the tie so that strings differing only in case are not equal.
		final int cmp = Integer.compare(len1, len2);
		if (cmp == 0 && !isCaseSensitive) {
			return s1.compareTo(s2);
		}
		return cmp;
	}

	private static int compareChars(final char c1, final char c2, final boolean isCaseSensitive) {
		if (c1 == c2 || isCaseSensitive) {
			return Character.compare(c1, c2);
		} else {
			// Going through upper case and then lower case folds characters whose case mapping is not
			// one-to-one.
			return Character.compare(
					Character.toLowerCase(Character.toUpperCase(c1)),
					Character.toLowerCase(Character.toUpperCase(c2)));
		}
	}

	private static int digitRunEnd(final String s, final int start, final int len) {
		int end;
		end = start + 1;
		while (end < len && Character.isDigit(s.charAt(end))) {
			end++;
		}
		return end;
	}

	@SuppressWarnings("checkstyle:MultipleVariableDeclarations")
	private static int compareNumericRuns(
			final int start, final String s1, final int end1, final String s2, final int end2) {
		// Both runs start at the same index because the main loop walks both strings in step.
		final int significantStart1 = skipLeadingZeros(s1, start, end1);
		final int significantStart2 = skipLeadingZeros(s2, start, end2);

		final int numberDigits1 = end1 - significantStart1;
		final int numberDigits2 = end2 - significantStart2;
		// A run with more significant digits is the larger number. "10" is greater than "2", and "007"
		// equals "7" here.
		if (numberDigits1 != numberDigits2) {
			return Integer.compare(numberDigits1, numberDigits2);
		}

		for (int i = significantStart1, j = significantStart2; i < end1; i++, j++) {
			final int cmp = Character.compare(s1.charAt(i), s2.charAt(j));
			if (cmp != 0) {
				return cmp;
			}
		}

		// Equal values with more leading zeros sort after: "07" is greater than "7".
		return Integer.compare(end1, end2);
	}

	private static int skipLeadingZeros(final String s, final int start, final int end) {
		int i = start;

		// At least one digit is always kept, so "000" gives "0" rather than an empty run.
		while (i < (end - 1) && s.charAt(i) == '0') {
			i++;
		}
		return i;
	}
}
