package com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.impl;

import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IPatternMatcher;

/**
 * Abstract classes for implementing a pattern matcher
 *
 */
public abstract class APatternMatcher implements IPatternMatcher {

  /** Pattern for selection of members */
  protected final String pattern;
  
  protected APatternMatcher(String pattern){
    this.pattern = pattern;
  }
  
  /**
   * @return The pattern of the pattern matcher.
   */
  @Override
  public String getPattern() {
    return this.pattern;
  }
  
  /**
   * Returns index of the first occurrence of <code>patterPart</code> in <code>line</code>
   * starting the search at the specified <code>fromIndex</code>.
   * 
   * @param line a string
   * @param patternPart a substring of a pattern involved in the search, not surrounded by asterisks 
   * @param upper a pre-computed upper pattern of the substring
   * @param lower a pre-computed lower pattern of the substring
   * 
   * @return the index of the first occurrence of the specified substring, 
   * or <code>-1</code> if there is no such occurrence.
   */
  protected abstract int indexOf(String line, String patternPart, String upper, String lower, int fromIndex);
  
  /**
   * Tests if this <code>line</code> starts with the specified prefix.
   * <p>
   * 
   * @param line an input string
   * @param prefix a pattern that must be the prefix of the string
   * @param upper a pre-computed upper pattern of the pattern
   * @param lower a pre-computed lower pattern of the pattern
   * 
   * @return <code>true</code> if the string argument occurs as a prefix of the 
   * string to be compared; <code>false</code> otherwise.
   */
  protected abstract boolean startsWith(String line, String prefix, String upper, String lower);
  
  /**
   * Tests if this <code>line</code> ends with the specified suffix.
   * <p>
   * 
   * @param line an input string
   * @param suffix a pattern that must be the suffix of the string
   * @param upper a pre-computed upper pattern of the pattern
   * @param lower a pre-computed lower pattern of the pattern
   * 
   * @return <code>true</code> if the string argument occurs as a suffix of the 
   * string to be compared; <code>false</code> otherwise.
   */
  protected abstract boolean endsWith(String line, String suffix, String upper, String lower);
  
  /**
   * Matches the given line against the given patterns. The line cannot match
   * if its length is strictly inferior to the sum of the patterns' length, and
   * if the characters of the line does not match the characters defined in the
   * patterns.
   * <ul>
   *  <li>upper patterns of the patterns</li>
   *  <li>lower patterns of the patterns</li>
   * </ul>
   * 
   * @param line The line to test.
   * @param patternSplit The patterns decoupled.
   * @param patternSplitUpper The upper patterns of the patterns.
   * @param patternSplitLower The lower patterns of the patterns.
   * @param patternStartsWithAsterisk {@code true} if the patterns begin with an asterisk, 
   * {@code false} otherwise.
   * @param patternEndsWithAsterisk {@code true} if the patterns end with an asterisk, 
   * {@code false} otherwise.
   * 
   * @return {@code true} if the line matched the pattern, {@code false} otherwise.
   */
  protected boolean match(
      final String line, 
      final String[] patternSplit, 
      final String[] patternSplitUpper, 
      final String[] patternSplitLower, 
      final boolean patternStartsWithAsterisk, 
      final boolean patternEndsWithAsterisk) {

    // The line window [leftLineLim, rightLineLim) and the pattern window [leftPatLim, rightPatLim)
    // shrink as the fixed ends are consumed.
    int leftLineLim = 0;
    int rightLineLim = line.length();
    int leftPatLim = 0;
    int rightPatLim = patternSplit.length;
    // extremities: the line must begins and ends with the substring defined by the patterns if the latter
    // do not begin/end with an asterisk
    if (!patternStartsWithAsterisk) {
      // With no case arrays, null upper and lower variants are passed to the subclass.
      if (patternSplitUpper == null ? !startsWith(line, patternSplit[0], null, null)
          : !startsWith(
              line,
              patternSplit[0],
              patternSplitUpper[0],
              patternSplitLower[0])) {
        return false;
      }
      // The prefix is consumed, so middle parts are searched only after it.
      leftLineLim = patternSplit[0].length();
      leftPatLim++;
    }
    if (!patternEndsWithAsterisk) {
      // If the pattern has a single part and no asterisk at either end, that part is checked as
      // both prefix and suffix. For "ab" against "abab", both checks pass, so the line length is
      // then compared with the part length.
      if (patternSplitUpper == null
          ? !endsWith(line, patternSplit[rightPatLim - 1], null, null)
          : !endsWith(
              line,
              patternSplit[rightPatLim - 1],
              patternSplitUpper[rightPatLim - 1],
              patternSplitLower[rightPatLim - 1])) {
        return false;
      }
      // The middle parts must end before the suffix. For "a*bc" against "abc", rightLineLim
      // becomes 1 while leftLineLim is also 1.
      rightLineLim -= patternSplit[rightPatLim - 1].length();
      rightPatLim--;
    }
    // the fixed ends must not overlap; a single part with no asterisk must span the whole line
    if (leftPatLim > rightPatLim ? line.length() != patternSplit[0].length()
        : leftLineLim > rightLineLim) {
      return false;
    }
    // intermediate matching
    for (int i = leftPatLim; i < rightPatLim; i++) {
      // Middle parts are matched left to right at their earliest occurrence, so later parts always
      // have the most room.
      final int newLeftLineLim;
      if (patternSplitUpper == null) {
        newLeftLineLim = indexOf(line, patternSplit[i], null, null, leftLineLim);
      } else {
        newLeftLineLim =
            indexOf(line, patternSplit[i], patternSplitUpper[i], patternSplitLower[i], leftLineLim);
      }
      if (newLeftLineLim == -1) {
        return false;
      } else {
        leftLineLim = newLeftLineLim + patternSplit[i].length();
        // A middle part that overlaps the suffix area fails. For "a*b*b" against "ab", the middle
        // "b" ends at 2, which is past rightLineLim 1.
        if (leftLineLim > rightLineLim) {
          return false;
        }
      }
    }
    // Also reached when no middle parts remain, so the ends alone decide the result.
    return true;
  }

}
