package com.ixdaro.activepivot.sql.private_.calcite.condition;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.sql.SqlKind;

/**
 * Converts SQL pattern-matching operators to regular-expression patterns.
 *
 * <p>This utility translates {@code LIKE} and {@code POSITION} semantics into regex strings that
 * can be evaluated by ActivePivot regex restrictions.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class SqlPatternUtils {

  /**
   * Converts a SQL LIKE pattern to a Java regular expression pattern.
   *
   * <ul>
   *   <li>{@code %} matches any sequence of characters (including empty string)
   *   <li>{@code _} matches exactly one character
   *   <li>{@code \} escapes the next character
   *   <li>All other regex-special characters are escaped with a backslash
   * </ul>
   *
   * @param likePattern the SQL LIKE pattern
   * @return the equivalent Java regex pattern
   */
  public static String translateLikeToRegex(String likePattern) {
    StringBuilder regex = new StringBuilder();
    // Anchored at both ends so the pattern must match the whole value, as LIKE does.
    regex.append("^");
    boolean escapeNextCharacter = false;
    // The index is advanced at the bottom so an escape can consume two characters.
    for (int i = 0; i < likePattern.length(); ) {
      char c = likePattern.charAt(i);
      switch (c) {
        case '\\' -> {
          // A trailing backslash with nothing after it is dropped and appends nothing.
          if (i + 1 < likePattern.length()) {
            escapeNextCharacter = true;
            // The escaped character is prefixed with a backslash in the regex only when it is a
            // regex special character, so it matches literally, e.g. \% gives % and \. gives \.
            char escaped = likePattern.charAt(i + 1);
            if ("\\.[]{}()*+?^$|".indexOf(escaped) != -1) {
              regex.append("\\");
            }
            regex.append(escaped);
          }
        }
        case '%' -> regex.append(".*");
        case '_' -> regex.append(".");
        default -> {
          // Escapes any character that can be confused with a Java regex special character
          if ("\\.[]{}()*+?^$|".indexOf(c) != -1) {
            regex.append("\\");
          }
          regex.append(c);
        }
      }
      // Skips the escaped character after an escape pair.
      i = escapeNextCharacter ? i + 2 : i + 1;
      escapeNextCharacter = false;
    }
    regex.append("$");
    return regex.toString();
  }

  /**
   * Converts a "POSITION(substring, string)" SQL expression to Java regex.
   *
   * <ul>
   *   <li>"POSITION(substring, string) &gt; 0" → contains(substring)
   *   <li>"POSITION(substring, string) ≥ 1" → contains(substring)
   *   <li>"POSITION(substring, string) = 1" → startsWith(substring)
   *   <li>"POSITION(substring, string) != 0" → contains(substring)
   * </ul>
   *
   * @param subStringLiteral the substring to find
   * @param opKind one of: EQUALS, GREATER_THAN, GREATER_THAN_OR_EQUAL, NOT_EQUALS
   * @param valueLiteral the value to compare against (only 0 and 1 are supported)
   * @return a regex pattern equivalent to POSITION condition
   */
  public static String translatePositionToRegex(
      RexLiteral subStringLiteral, SqlKind opKind, RexLiteral valueLiteral) {
    // Throws on unboxing if the literal value is null.
    int value = valueLiteral.getValueAs(Integer.class);
    String subString = subStringLiteral.getValueAs(String.class);
    // Escape LIKE special characters (\, %, _) in the substring to ensure literal matching
    String escapedSubString = escapeLikeSpecialChars(subString);
    String likePattern;
    // Only the four listed comparisons are accepted; e.g. POSITION('ab', s) = 1 becomes "ab%",
    // then "^ab.*$".
    if (opKind == SqlKind.EQUALS && value == 1) {
      likePattern = escapedSubString + "%";
    } else if ((opKind == SqlKind.GREATER_THAN && value == 0)
        || (opKind == SqlKind.GREATER_THAN_OR_EQUAL && value == 1)
        || (opKind == SqlKind.NOT_EQUALS && value == 0)) {
      likePattern = "%" + escapedSubString + "%";
    } else {
      throw new IllegalArgumentException(
          "Unsupported POSITION comparison: " + opKind + "(" + value + ")");
    }
    return translateLikeToRegex(likePattern);
  }

  private static String escapeLikeSpecialChars(String s) {
    // Backslashes are doubled first; escaping them after the other two would double the
    // backslashes just added.
    return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
  }
}
