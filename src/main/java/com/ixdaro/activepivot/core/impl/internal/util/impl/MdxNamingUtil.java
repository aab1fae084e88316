package com.ixdaro.activepivot.core.impl.internal.util.impl;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.DimensionIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.StringJoiner;

import org.apache.commons.lang3.StringUtils;

/**
 * Static utility class that provides methods to build Unique Names from technical names.
 */
public class MdxNamingUtil {

  /** Separator used in Unique {@link String} representation of hierarchies and levels. */
  private static final char SEPARATOR = '.';

  /** String to prepend to each element when quoting. */
  private static final char IDENTIFIER_START = '[';

  /** String to append each element when quoting. */
  private static final char IDENTIFIER_END = ']';

  /**
   * Quotes dimensionName and hierarchyName.
   *
   * @param dimName the dimension name to quote
   * @param hierName the hierarchy name to quote
   */
  public static String hierarchyUniqueName(final String dimName, final String hierName) {
    StringBuilder sb = new StringBuilder();
    sb = quoteAndAppend(dimName, sb);
    // The measures dimension has a single hierarchy, so its unique name is just the quoted
    // dimension, such as [Measures].
    if (!dimName.equals("Measures")) {
      // if this is not the measure dimension, we append the hierarchy
      sb.append(SEPARATOR);
      quoteAndAppend(hierName, sb);
    }

    return sb.toString();
  }

  /**
   * Returns the MDX qualified unique name of the given hierarchy.
   *
   * @param hierarchyIdentifier the hierarchy identifier
   * @return the MDX qualified unique name
   */
  public static String hierarchyUniqueName(final HierarchyIdentifier hierarchyIdentifier) {
    return hierarchyUniqueName(
        hierarchyIdentifier.getDimensionName(), hierarchyIdentifier.getHierarchyName());
  }

  /**
   * Returns the MDX qualified unique name of the given dimension.
   *
   * @param dimName the dimension name
   * @return the MDX qualified unique name
   */
  public static String dimensionUniqueName(final String dimName) {
    return quote(dimName);
  }

  /**
   * @param dimensionIdentifier the dimension name
   * @return the MDX qualified unique name
   */
  public static String dimensionUniqueName(final DimensionIdentifier dimensionIdentifier) {
    return dimensionUniqueName(dimensionIdentifier.getName());
  }

  /**
   * @param level the level
   * @return the MDX qualified unique name
   */
  public static String levelUniqueName(final ILevelInfo level) {
    return levelUniqueName(level.getIdentifier());
  }

  /**
   * @param level the level
   * @return the MDX qualified unique name
   */
  public static String levelUniqueName(final LevelIdentifier level) {
    // For example, dimension D, hierarchy H and level L give [D].[H].[L].
    return quote(level.getDimensionName(), level.getHierarchyName(), level.getLevelName());
  }

  /**
   * Returns the MDX qualified unique name of the given measure.
   *
   * @param measureName the measure name
   * @return the MDX qualified unique name
   */
  public static String measureUniqueName(final String measureName) {
    return quote("Measures", measureName);
  }

  /**
   * Escapes and quotes elements.
   *
   * @param elements the elements to process
   * @return the concatenated result {@link String}
   */
  public static String quote(final CharSequence... elements) {
    // Building the string
    final StringBuilder sb = new StringBuilder();
    for (final CharSequence s : elements) {
      quoteAndAppend(s, sb);
      sb.append(SEPARATOR);
    }
    // Removing the last dot.
    sb.setLength(sb.length() - 1);
    return sb.toString();
  }

  /**
   * Puts brackets around the string and doubles every "]" it contains.
   *
   * @param toQuote The string to quote
   * @param inputBuilder The {@link StringBuilder} that receives the result
   * @return The same {@link StringBuilder} than in input with the quoted result
   */
  public static StringBuilder quoteAndAppend(
      final CharSequence toQuote, final StringBuilder inputBuilder) {
    // Prepare the return string builder
    final int toQL = toQuote.length();
    final StringBuilder builder;
    if (inputBuilder == null) {
      builder = new StringBuilder(toQL + 2);
    } else {
      builder = inputBuilder;
      // Two extra characters are reserved for the brackets; escaped ']' characters may still grow
      // the builder beyond this.
      builder.ensureCapacity(builder.length() + toQL + 2);
    }

    builder.append(IDENTIFIER_START);
    escapeAndAppend(toQuote, builder);
    builder.append(IDENTIFIER_END);

    return builder;
  }

  /**
   * Removes the brackets around names, and transforms the ']]' escapes into single ']' (except if
   * the string does not start with '['). Strings not starting with '[' should not need to be
   * *unquoted*.
   *
   * @param toUnquote The {@link CharSequence} that is quoted
   * @return The unquoted value. If toQuote is quoted, then it returns a copy of this string
   *     otherwise it returns the string itself
   */
  public static CharSequence unquote(final CharSequence toUnquote) {
    final int lastCharIndex = toUnquote.length() - 1;
    // Input that is not wrapped in brackets is returned as is, unescaped. An empty input makes
    // charAt(0) throw.
    if (toUnquote.charAt(0) != '[' || toUnquote.charAt(lastCharIndex) != ']') {
      return toUnquote;
    }

    // Else, it starts with '[' and finishes with ']'
    final StringBuilder tmpBuilder = new StringBuilder();

    boolean firstQuote = false;
    // The initial value is a trick so that if the 'from' value is still at
    // 1, we do not replace the input by the builder result.
    int from = 1;

    // Each pair of ']' is collapsed by appending the text up to and including the first one and
    // skipping the second.
    for (int i = 1; i < lastCharIndex; i++) {
      if (toUnquote.charAt(i) == ']') {
        if (firstQuote) {
          tmpBuilder.append(toUnquote, from, i);
          from = i + 1;
          firstQuote = false;
        } else {
          firstQuote = true;
        }
      } else {
        firstQuote = false;
      }
    }

    // When from moved, at least one escape was collapsed and the builder holds the result;
    // otherwise only the brackets need removing.
    if (from > 1) {
      if (from < lastCharIndex) {
        tmpBuilder.append(toUnquote, from, lastCharIndex);
      }
      return tmpBuilder;
    }

    // we do not replace; but we need to start at 1 and end before the
    // last elt.
    // If it starts with '[' and finishes with ']', the unquoted return value
    // should be a copy of this very string
    return toUnquote.subSequence(from, lastCharIndex);
  }

  /**
   * Escape the <i>terminator</i> character of the string building the result in
   * <i>inputBuilder</i>.
   *
   * @param toQuote The string to quote
   * @param inputBuilder The {@link StringBuilder} that receives the result
   * @param terminator The character to escape
   * @return The escaped {@link CharSequence}
   */
  public static CharSequence escapeAndAppend(
      final CharSequence toQuote, final StringBuilder inputBuilder, final char terminator) {
    // Prepare the string builder to return.
    final int toQL = toQuote.length();
    final StringBuilder builder;
    if (inputBuilder == null) {
      builder = new StringBuilder(toQL);
    } else {
      builder = inputBuilder;
      builder.ensureCapacity(builder.length() + toQL);
    }

    int from = 0;
    // For example, a]b with terminator ']' becomes a]]b.
    for (int i = 0; i < toQL; ++i) {
      if (terminator == toQuote.charAt(i)) {
        if (from != i) {
          builder.append(toQuote, from, i);
        }
        builder.append(terminator).append(terminator);
        from = i + 1;
      }
    }

    if (from < toQL) {
      builder.append(toQuote, from, toQL);
    }

    return builder;
  }

  /**
   * Escapes using the {@code ]} character, see {@link #escapeAndAppend(CharSequence, StringBuilder,
   * char)}.
   *
   * @see #escapeAndAppend(CharSequence, StringBuilder, char)
   * @param toQuote The string to quote
   * @param builder The {@link StringBuilder} that receives the result
   * @return The escaped {@link CharSequence}
   */
  public static CharSequence escapeAndAppend(
      final CharSequence toQuote, final StringBuilder builder) {
    escapeAndAppend(toQuote, builder, ']');
    return builder;
  }

  /**
   * Return the {@link DimensionIdentifier} corresponding to the dimension name of a Dimension
   * unique name
   *
   * @param dimensionUniqueName The unique name of the dimension. It can have quotes around without
   *     incidence on the result.
   * @return The corresponding {@link DimensionIdentifier}
   */
  public static DimensionIdentifier getDimensionIdentifier(final String dimensionUniqueName) {
    return new DimensionIdentifier(unquote(dimensionUniqueName).toString());
  }

  /**
   * Parse a MDX unique name.
   *
   * @param uniqueName the unique name to parse
   * @return an array of the unquoted terms
   */
  public static String[] parseUniqueName(final String uniqueName) {
    if (!uniqueName.startsWith(IDENTIFIER_START + "")
        || !uniqueName.endsWith(IDENTIFIER_END + "")) {
      throw new IllegalArgumentException("Unique name " + uniqueName + " is invalid");
    }

    // we cut on dots not embraced (no need of expensive check through a loop)
    final List<String> splitUniqueName = Arrays.asList(uniqueName.split("(?<=\\]).(?=\\[)"));

    final List<String> identifiers = new ArrayList<>(splitUniqueName.size());
    StringJoiner currentIdentifier = null;
    final Iterator<String> it = splitUniqueName.iterator();
    while (it.hasNext()) {
      if (currentIdentifier == null) {
        currentIdentifier = new StringJoiner(SEPARATOR + "");
      }
      // Parts are rejoined with dots until the accumulated text has an odd count of ']', meaning
      // the closing bracket has been reached.
      currentIdentifier.add(it.next());
      final String idAsString = currentIdentifier.toString();
      if (isIdentifierClosed(idAsString)) {
        identifiers.add(unquote(idAsString).toString());
        currentIdentifier = null;
      }
    }

    // An identifier was opened but never closed, so the name is malformed.
    if (currentIdentifier != null) {
      // we still have something in the StringJoiner, so there was an error
      throw new IllegalArgumentException("Unique name " + uniqueName + " is invalid");
    }
    return identifiers.toArray(new String[] {});
  }

  /**
   * Check that an identifier is closed, ie. that it contains an odd number of ']' (escaped ones
   * being doubled).
   *
   * @param identifier the identifier
   * @return <code>true</code> if the identifier is closed, <code>false</code> otherwise
   */
  private static boolean isIdentifierClosed(final String identifier) {
    // Escaped ']' characters come in pairs, so only the final closing bracket makes the count odd.
    return StringUtils.countMatches(identifier, IDENTIFIER_END) % 2 == 1;
  }

  /**
   * Return the Hierarchy identifier associated with a Hierarchy unique name.
   *
   * @param hierarchyUniqueName The hierarchy unique name.
   * @return The corresponding {@link HierarchyIdentifier}
   */
  public static HierarchyIdentifier getHierarchyIdentifier(final String hierarchyUniqueName) {
    final String[] identifiers = parseUniqueName(hierarchyUniqueName);
    // The measures hierarchy is written with one term, [Measures], while every other hierarchy
    // needs exactly two terms.
    if (identifiers.length == 1 && "Measures".equals(identifiers[0])) {
      return IMeasureHierarchy.IDENTIFIER;
    } else if (identifiers.length == 2) {
      return new HierarchyIdentifier(identifiers[0], identifiers[1]);
    } else {
      throw new IllegalArgumentException("Hierarchy unique name " + hierarchyUniqueName + " is invalid");
    }
  }

  /**
   * Return the Level identifier associated with a Level unique name.
   *
   * @param levelUniqueName The level unique name.
   * @return The corresponding {@link LevelIdentifier}
   */
  public static LevelIdentifier getLevelIdentifier(final String levelUniqueName) {
    final String[] identifiers = parseUniqueName(levelUniqueName);
    if (identifiers.length == 3) {
      return new LevelIdentifier(identifiers[0], identifiers[1], identifiers[2]);
    } else {
      throw new IllegalArgumentException("Level unique name " + levelUniqueName + " is invalid");
    }
  }

}
