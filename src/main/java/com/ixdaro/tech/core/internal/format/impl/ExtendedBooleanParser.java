package com.ixdaro.tech.core.internal.format.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoParsingException;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.format.IBooleanParser;

import java.util.Set;

import javolution.text.TypeFormat;

/**
 * {@link IBooleanParser} implementation that uses {@link TypeFormat#parseBoolean} and optionally
 * allows to support custom True/False case-sensitive value, defaulting back to the given default
 * value (<code>false</code> if none is given).
 */
public final class ExtendedBooleanParser implements IBooleanParser {

  /**
   * Lookups use contains on the input and then on its String form, so String keys match any
   * CharSequence with the same text.
   */
  final Set<CharSequence> trueValues;
  final Set<CharSequence> falseValues;
  final boolean defaultValue;

  /**
   * @param trueValues  values that should be interpreted as true
   * @param falseValues values that should be interpreted as false
   * @param dfltValue   the default value for this parser if the character sequence matches neither
   *                    trueValues nor falseValues
   */
  public ExtendedBooleanParser(
      final Set<CharSequence> trueValues,
      final Set<CharSequence> falseValues,
      final Boolean dfltValue) {
    this.trueValues = trueValues;
    this.falseValues = falseValues;
    // A null default is treated as false.
    this.defaultValue = dfltValue != null && dfltValue;
  }

  @Override
  public Boolean parse(final CharSequence sequence) throws IxdaRoRuntimeException {
    try {
      return parseAsBoolean(sequence);
    } catch (IllegalArgumentException e) {
      throw new IxdaRoParsingException(
          e,
          IxdaRoParsingException.ParsingExceptionType.FORMAT,
          key());
    }
  }

  @Override
  public boolean parseBoolean(final CharSequence toParse) throws NumberFormatException {
    try {
      return parseAsBoolean(toParse);
    } catch (IllegalArgumentException e) {
      throw new IxdaRoParsingException(
          e,
          IxdaRoParsingException.ParsingExceptionType.FORMAT,
          key());
    }
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }

    if ((o == null) || !getClass().equals(o.getClass())) {
      return false;
    }

    final ExtendedBooleanParser other = (ExtendedBooleanParser) o;

    // hashCode is not overridden alongside this equals, so equal parsers can still hash
    // differently.
    return trueValues.equals(other.trueValues)
        && falseValues.equals(other.falseValues)
        && (defaultValue == other.defaultValue);
  }

  @Override
  public String description() {
    return "extended boolean field parser";
  }

  @Override
  public String key() {
    return "boolean";
  }

  /**
   * @see TypeFormat#parseBoolean(CharSequence)
   */
  private Boolean parseAsBoolean(CharSequence toParse)  {
    try {
      // The standard true/false words are tried first; the custom sets are consulted only when
      // TypeFormat rejects the input.
      return TypeFormat.parseBoolean(toParse);
    } catch (IllegalArgumentException e) {
      return parseAsCustomBoolean(toParse);
    }
  }

  /**
   * {@link TypeFormat#parseBoolean(CharSequence)} fall-out method.
   *
   * @param toParse character sequence to parse
   * @return boolean value depending on toParse:
   * <ul>
   * <li>{@link #trueValues} case-sensitive trueValues -> true
   * <li>{@link #falseValues} case-sensitive falseValues -> false
   * <li>{@link #defaultValue} otherwise
   * </ul>
   */
  private Boolean parseAsCustomBoolean(CharSequence toParse) {
    if (trueValues.contains(toParse) || trueValues.contains(toParse.toString())) {
      return true;
    }
    if (falseValues.contains(toParse) || falseValues.contains(toParse.toString())) {
      return false;
    }
    // Input matching neither set yields the default instead of an error, so this path never fails.
    return defaultValue;
  }
}
