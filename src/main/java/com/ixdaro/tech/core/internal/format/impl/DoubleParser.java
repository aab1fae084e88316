package com.ixdaro.tech.core.internal.format.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoParsingException;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.format.IDoubleParser;
import com.ixdaro.tech.core.api.registry.impl.PluginValue;

import javolution.text.TypeFormat;

/**
 * {@link IDoubleParser} implementation that parses a double out of sequence of characters.
 *
 * @see TypeFormat#parseDouble(CharSequence)
 */
public class DoubleParser extends PluginValue implements IDoubleParser {

  // sequences shorter than this are parsed with TypeFormat, longer ones with Double.parseDouble
  private static final int MAX_NUMBER_DIGITS_OF_LONG=Long.toString(Long.MAX_VALUE).length();


  @Override
  public Double parse(final CharSequence sequence) throws IxdaRoRuntimeException {
    // checking sequence length just once as getParsedDouble(sequence) is called (so no char sequence length calculation occurred)
    // (each char sequence length check can get consuming for big char sequences)
    try {
      // Empty input means a missing value and yields null rather than an error.
      return sequence.isEmpty()
              ? null
              : getParsedDouble(sequence);
    } catch (IllegalArgumentException e) {
      // IllegalArgumentException also covers NumberFormatException, so malformed numbers from
      // either parsing path end up here.
      throw new IxdaRoParsingException(
          e,
          IxdaRoParsingException.ParsingExceptionType.FORMAT,
          key());
    }
  }

  @Override
  public double parseDouble(final CharSequence sequence) throws NumberFormatException {
    try{
    // Unlike parse, empty input is not mapped to null here; a primitive double cannot represent a
    // missing value.
    return getParsedDouble(sequence);
    } catch (IllegalArgumentException e) {
      throw new IxdaRoParsingException(
        e,
        IxdaRoParsingException.ParsingExceptionType.FORMAT,
        key());
    }
  }

  @Override
  public String description() {
    return "double field parser";
  }

  @Override
  public String key() {
    return "double";
  }

  /**
   * @param sequence char sequence to parse
   * @return double value from the sequence representation
   * @see TypeFormat#parseDouble(CharSequence)
   * @see Double#parseDouble(String)
   */
  public static double getParsedDouble(final CharSequence sequence) {
    // MAX_NUMBER_DIGITS_OF_LONG is 19, the length of "9223372036854775807": sequences of 18
    // characters or fewer use TypeFormat, longer ones such as scientific notation use
    // Double.parseDouble.
    return sequence.length() < MAX_NUMBER_DIGITS_OF_LONG
                ? parseAsDouble(sequence) // try to parse sequence according to the standard positional notation
                : Double.parseDouble(sequence.toString()); // ex: 1.111111111111111111111111111E100
  }

  /**
   * Note that we prefer to NOT call this method upfront as it would lead to character sequence size checking to be done twice:
   * once here and once in {@link TypeFormat#parseDouble(CharSequence)} (so potentially twice the consuming for big char sequence).
   * @param sequence the char sequence representation (positional notation, i.e. not scientific) of a double
   * @return double value from the sequence representation
   * @see TypeFormat#parseDouble(CharSequence)
   */
  public static double parseAsDouble(final CharSequence sequence) {
    return TypeFormat.parseDouble(sequence);
  }
}
