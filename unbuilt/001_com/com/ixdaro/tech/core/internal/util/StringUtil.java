package com.ixdaro.tech.core.internal.util;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Some {@link String} manipulation utilities.
 *
 * <p>Instances of the class are not meant to be used.
 *
 */
public class StringUtil {

  /** Constructor */
  private StringUtil() {
    // Not meant to be used.
  }

  /**
   * Joins {@code values} using the {@code separator}.
   *
   * <p>This version of {@link String#join(CharSequence, String...)} also handles the cases when the
   * items to join already contain the {@code separator} character. In this case the {@code
   * exceptionMessageBuilder} is used to create the message of the thrown {@link
   * IllegalArgumentException}.
   *
   * @param exceptionMessageBuilder A function to create the message to throw
   * @param separator The separator used to join all elements <b>should be non-null</b>
   * @param values The values to join <b>items must not contain {@code separator}</b>
   * @return A string of all elements joined with the {@code separator}
   * @throws IllegalArgumentException if some strings to join already contain the {@code separator}
   * @see String#join(CharSequence, String...)
   */
  public static String join(
      final UnaryOperator<String> exceptionMessageBuilder,
      final String separator,
      final String... values) {
    // Every value is checked before anything is joined, so a rejected call returns no partial
    // result.
    for (final String value : values) {
      if (value.contains(separator)) {
        throw new IllegalArgumentException(exceptionMessageBuilder.apply(value));
      }
    }
    return String.join(separator, values);
  }

  /**
   * Joins {@code items} in {@code sb} using the {@code separator}. The resulting string is added to
   * {@code sb}.
   *
   * @param items The values to join
   * @param separator The separator used to join all elements
   * @param sb The output
   */
  public static void join(Collection<String> items, String separator, StringBuilder sb) {
    boolean first = true;
    for (String s : items) {
      if (!first) {
        sb.append(separator);
      }
      sb.append(s);
      first = false;
    }
  }

  /**
   * Splits {@code value} using {@code separator} and {@code escape} for escaping {@code separator}.
   *
   * <pre>
   * {@link String#split(String)} splits at any separator, even if it is escaped.
   * This version uses the escape character to ignore escaped separators.
   * </pre>
   *
   * @param value The string to split
   * @param separator The separator to use for splitting.
   * @param escape The character used to escape {@code separator}.
   * @return the components
   */
  public static String[] split(String value, String separator, char escape) {
    // The negative lookbehind skips a separator directly preceded by the escape character, and
    // Pattern.quote lets both hold regex metacharacters. The escape character itself is kept in
    // the pieces, and trailing empty pieces are dropped by String.split.
    String regex = "(?<!" + Pattern.quote(String.valueOf(escape)) + ")" + Pattern.quote(separator);
    return value.split(regex);
  }

  /**
   * Joins {@code items} using {@code separator} and extract its components using {@code escape}.
   *
   * <p>Any occurrence of {@code separator} in {@code items} is escaped prior to join them together.
   *
   * <pre>
   * {@code
   * StringUtil.joinAndEscape(';', '\\', "Windows", "Linux"); // Windows;Linux
   * StringUtil.joinAndEscape(';', '\\', "Hello;World"); // Hello\;;World
   * StringUtil.joinAndEscape(';', '\\', "Hello\\;World"); // Hello\\;;World
   * }
   * </pre>
   *
   * @param separator The separator to use
   *     <p><b>{@code separator} can NOT be equal to {@code escape}</b>
   * @param escape The character to use for escaping {@code separator}
   * @param items The items to join and escape
   * @return The escaped items joined by {@code separator}
   * @see #splitAndUnescape(String, char, char)
   */
  public static String joinAndEscape(char separator, char escape, String... items) {
    return joinAndEscape(Arrays.asList(items), separator, escape);
  }

  /**
   * Joins {@code items} using {@code separator} and extract its components using {@code escape}.
   *
   * <p>Any occurrence of {@code separator} in {@code items} is escaped prior to join them together.
   *
   * <pre>
   * {@code
   * StringUtil.joinAndEscape(';', '\\', Arrays.asList("Windows", "Linux")); // Windows;Linux
   * StringUtil.joinAndEscape(';', '\\', Arrays.asList("Hello;World")); // Hello\;;World
   * StringUtil.joinAndEscape(';', '\\', Arrays.asList("Hello\\;World")); // Hello\\;;World
   * }
   * </pre>
   *
   * @param items The items to join and escape
   * @param separator The separator to use
   *     <p><b>{@code separator} can NOT be equal to {@code escape}</b>
   * @param escape The character to use for escaping {@code separator}
   * @return The escaped items joined by {@code separator}
   * @see #splitAndUnescape(String, char, char)
   */
  public static String joinAndEscape(Iterable<String> items, char separator, char escape) {
    if (escape == separator) {
      throw new IllegalArgumentException(
          "The escape character cannot be equal to the separator :" + escape);
    }
    final StringBuilder sb = new StringBuilder();
    final String sep = String.valueOf(separator);
    boolean first = true;
    for (String s : items) {
      if (!first) {
        sb.append(sep);
      } else {
        first = false;
      }
      // Each separator in an item becomes escape, separator, separator. For example "a;b" with ';'
      // and '\' gives "a\;;b", which is the three-character sequence splitAndUnescape looks for.
      sb.append(escape(s, sep, escape + sep));
    }
    return sb.toString();
  }

  /**
   * Splits {@code value} using {@code separator} and extract the components using {@code
   * escape}.<br>
   * As the separator is escaped in the components to have a string that can be splited,
   * <b>all the eventually escaped separators will therefore be unescaped.</b>
   *
   * <pre>
   * {@code
   * StringUtil.splitAndUnescape("Windows;Linux", ';', '\\'); // new String[] {"Windows", "Linux"}
   * StringUtil.splitAndUnescape("Hello\\;;World", ';', '\\'); // new String[] {"Hello;World"}
   * }
   * </pre>
   *
   * @param value A string to split
   * @param separator The separator to use
   * @param escape The character used to escape {@code separator}
   * @return The components
   * @see #joinAndEscape(char, char, String...)
   */
  public static String[] splitAndUnescape(String value, char separator, char escape) {
    // This only undoes the escape-separator-separator form written by joinAndEscape. Any other
    // escape character is copied through as is.
    final List<String> splitValues = new ArrayList<>(3);
    final int length = value.length();
    StringBuilder currentString = new StringBuilder();
    for (int i = 0; i < length; ++i) {
      final char current = value.charAt(i);
      if (current == escape) {
        // All three characters must be present. At the end of the input an escape with fewer than
        // two characters after it is kept literally.
        if (i + 2 < length) {
          final char next = value.charAt(i + 1);
          final char afterNext = value.charAt(i + 2);
          // Skipping both separators consumes the doubled separator, so the second one does not
          // also end the component.
          if (next == separator && afterNext == separator) {
            currentString.append(separator);
            i += 2;
          } else {
            currentString.append(current);
          }
        } else {
          currentString.append(current);
        }
      } else if (current == separator) {
        splitValues.add(currentString.toString());
        currentString.setLength(0);
      } else {
        currentString.append(current);
      }
    }
    // The last component is always added, so an empty input gives one empty string and a trailing
    // separator gives a trailing empty component.
    splitValues.add(currentString.toString());
    return splitValues.toArray(new String[0]);
  }

  /**
   * Checks if {@code string} contains the {@code separator} character that has not been escaped
   * using the {@code escape} character.
   *
   * <p>This check take into consideration the escaped {@code separator}, contrary to {@link
   * String#contains(CharSequence)}.
   *
   * @param value The string to check
   * @param separator The character that does not have to be present in the string
   * @param escape The character to to use for escaping {@code separator}
   * @return {@code true} if there is an occurrence of {@code separator} which its not escaped.
   * @see #joinAndEscape(char, char, String...)
   */
  public static boolean hasSeparation(String value, char separator, char escape) {
    final int length = value.length();
    // This uses the same escape-separator-separator form as joinAndEscape, so escaped separators
    // written by it are not counted.
    final String escapeSequence = String.valueOf(escape) + separator + separator;
    for (int i = 0; i < length; ++i) {
      if (value.startsWith(escapeSequence, i)) {
        // Together with the loop increment, this moves past the whole three-character sequence.
        i += 2;
      } else if (value.charAt(i) == separator) {
        return true;
      }
    }
    return false;
  }

  /**
   * Escapes {@code toEscape} in {@code value} using the {@code escape} character.
   *
   * @param value The string to escape
   * @param toEscape The string to escape
   * @param escape The escaping replacement string
   * @return The escaped string
   */
  public static String escape(String value, String toEscape, String escape) {
    // String.replace matches literally and left to right without overlap, so "a;b" with ";" and
    // "\" becomes "a\;b".
    return value.replace(toEscape, escape + toEscape);
  }

  /**
   * Escapes {@code toEscape} in {@code value} using the {@code escape} character.
   *
   * @param value The string to escape
   * @param toEscape The character to escape
   * @param escape The escaping character
   * @return The escaped string
   */
  public static String escape(String value, char toEscape, char escape) {
    return escape(value, String.valueOf(toEscape), String.valueOf(escape));
  }

  /**
   * Unescapes {@code toUnescape} in {@code value} using the {@code escape} character.
   *
   * @param value The string to escape
   * @param toUnescape The character to unescape
   * @param escape The escaping character
   * @return The unescaped string
   */
  public static String unescape(String value, char toUnescape, char escape) {
    // Only escape-then-character pairs are collapsed. A lone escape character is kept.
    return value.replace(String.valueOf(escape) + toUnescape, String.valueOf(toUnescape));
  }

  /**
   * Computes the case-insensitive Levenshtein distance between two strings.
   *
   * @param s1 the first string <b>should be non-null</b>.
   * @param s2 the second string <b>should be non-null</b>.
   * @return The Levenshtein distance between the {@code s1} and {@code s2}.
   */
  @SuppressWarnings("checkstyle:MultipleVariableDeclarations")
  public static int distanceLevenshtein(String s1, String s2) {
    // Lower-casing both strings first makes the distance case-insensitive.
    final String string1 = s1.toLowerCase();
    final String string2 = s2.toLowerCase();

    final int n1 = string1.length();
    final int n2 = string2.length();

    // A single row of size n2 + 1 holds the previous row of the edit-distance matrix. Memory is
    // O(n2) and time is O(n1 * n2).
    final int[] costs = new int[n2 + 1];
    for (int j = 0; j <= n2; j++) {
      costs[j] = j;
    }

    for (int i = 1; i <= n1; i++) {
      costs[0] = i;
      // nw holds the diagonal cell, the previous row at j - 1, before it is overwritten.
      int nw = i - 1;
      for (int j = 1; j <= n2; j++) {
        // This takes the minimum of deletion or insertion (+1) and substitution (the diagonal, +1
        // only if the characters differ). For "kitten" and "sitting" it gives 3.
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
   * Identifies the set of {@code candidates} being the most similar to the {@code input}.
   *
   * @param input The input.
   * @param candidates The list of candidates from which to extract the most similar strings.
   * @param distanceThreshold The maximal number of atomic and sequential operations to transform
   *     one string into the other.{@link #distanceLevenshtein(String, String)}
   * @return The list of the closest strings found in {@code candidates} relative to {@code input},
   *     sorted by distance, that have a distance strictly less than {@code distanceThreshold}.
   */
  public static List<String> identifyClosestStrings(
      final String input, final List<String> candidates, final int distanceThreshold) {
    // Collectors.toMap throws IllegalStateException when candidates contain duplicates, and a null
    // candidate fails in the distance call.
    Map<String, Integer> closestMatchesWithDistances =
        candidates.stream()
            .collect(
                Collectors.toMap(
                    Function.identity(),
                    candidate -> StringUtil.distanceLevenshtein(input, candidate)));

    return closestMatchesWithDistances.entrySet().stream()
        .filter(entry -> entry.getValue() < distanceThreshold)
        .sorted(Map.Entry.comparingByValue())
        .map(Map.Entry::getKey)
        .toList();
  }

  /**
   * Replaces place holders loaded from the given {@link Map} in the provided template.
   *
   * @param format The template string to fill up.
   * @param parameters A set of representations of the arguments to be inserted into the template.
   * @return The template with properly replaced place holders.
   */
  public static String format(String format, Map<String, String> parameters) {
    String out = format;
    for (Map.Entry<String, String> arg : parameters.entrySet()) {
      // Pattern.quote and quoteReplacement make the key and the value literal, so '$' or '\' in a
      // value are not treated as group references. The result of one key is seen by the next one,
      // since map order decides the order of substitution.
      out =
          Pattern.compile(Pattern.quote("%{" + arg.getKey() + "}"))
              .matcher(out)
              .replaceAll(Matcher.quoteReplacement(arg.getValue()));
    }
    // "%n" is replaced after the named parameters, so a "%n" that comes from a parameter value is
    // also turned into a line separator.
    out =
        Pattern.compile(Pattern.quote("%n"))
            .matcher(out)
            .replaceAll(System.lineSeparator());
    return out;
  }

  public static String getSubstringFromPattern(String str, String pattern) {
    // Create a Pattern object
    Pattern newPattern = Pattern.compile(pattern);

    // Now create matcher object.
    Matcher matcher = newPattern.matcher(str);
    // The pattern must have at least one capturing group, or group(1) throws. Null means no match.
    if (matcher.find()) {
      // Only return first occurrence
      return matcher.group(1);
    }
    return null;
  }

  public static String generateRandomString(int size) {
    int radix = 10 + 26; // 10 digits + 26 letters
    // The bit count is size * log2(36) plus 64 spare bits, so the base-36 form is usually longer
    // than size. For size 10 this is ceil(51.7 + 64) = 116 bits.
    return new BigInteger(
            (int) Math.ceil(size * (Math.log(radix) / Math.log(2)) + 64), new SecureRandom())
        .abs()
        .toString(radix)
        .substring(0, size);
  }

  /**
   * Checks that the given value is neither null nor blank.
   *
   * @param value     The value to check
   * @param valueLabel The name of the checked value
   * @return The argument
   * @throws NullPointerException if value is null
   * @throws IllegalArgumentException if value is blank
   */
  public static String requireNonNullNorBlank(final String value, final String valueLabel) {
    if (null == value) {
      throw new NullPointerException("The value '" + valueLabel + "' cannot be null.");
    }
    return requireNotBlank(value, valueLabel);
  }

  public static String requireNotBlank(final String value, final String valueLabel) {
    // Empty and whitespace-only strings are rejected; null passes.
    if (value != null && value.isBlank()) {
      throw new IllegalArgumentException("The value '" + valueLabel + "' cannot be blank.");
    }
    return value;
  }

  /**
   * Returns {@code true} if the string equals another, ignoring case considerations if {@code
   * caseSensitive} is {@code false}.
   *
   * @param string1 the first string
   * @param string2 the second string
   * @param caseSensitive Whether the comparison is case-sensitive
   * @return true if it matches
   */
  public static boolean equals(String string1, String string2, boolean caseSensitive) {
    if (caseSensitive) {
      // string1 must be non-null. string2 may be null and then gives false.
      return string1.equals(string2);
    } else {
      return string1.equalsIgnoreCase(string2);
    }
  }

  /**
   * A {@link Comparator} that orders strings containing numbers such that "abc2de" comes before
   * "abc10fg".
   */
  public static final Comparator<String> NUMBER_AWARE_ORDER =
      (s1, s2) -> compareNumberAware(s1, s2, true);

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
