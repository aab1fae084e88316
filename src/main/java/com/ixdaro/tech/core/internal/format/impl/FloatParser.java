/*
 * Parses text into float values, delegating the digit parsing to javolution's TypeFormat and
 * reporting under the fixed key "float". The boxed parse maps empty input to null, while the
 * primitive parseFloat has no empty check. Both turn a NumberFormatException into an
 * IxdaRoParsingException of type FORMAT that carries the key.
 */
package com.ixdaro.tech.core.internal.format.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoParsingException;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.format.IFloatParser;
import com.ixdaro.tech.core.api.registry.impl.PluginValue;

import javolution.text.TypeFormat;

/**
 * {@link IFloatParser} implementation that parses a float out of sequence of characters.
 *
 * @see TypeFormat#parseFloat(CharSequence)
 */
public class FloatParser extends PluginValue implements IFloatParser {

  @Override
  public Float parse(final CharSequence sequence) throws IxdaRoRuntimeException {
    try {
      // Empty input returns null instead of reaching TypeFormat.
      return sequence.isEmpty()
              ? null
              : parseAsFloat(sequence);
    } catch (NumberFormatException e) {
      // Only NumberFormatException is wrapped here; any other runtime exception from TypeFormat
      // passes through as is.
      throw new IxdaRoParsingException(
          e,
          IxdaRoParsingException.ParsingExceptionType.FORMAT,
          key());
    }
  }

  @Override
  public float parseFloat(final CharSequence sequence) throws NumberFormatException {
    try {
      // A primitive cannot be null, so an empty sequence goes straight to TypeFormat and fails
      // there.
      return parseAsFloat(sequence);
    } catch (NumberFormatException e) {
      throw new IxdaRoParsingException(
          e,
          IxdaRoParsingException.ParsingExceptionType.FORMAT,
          key());
    }
  }

  @Override
  public String description() {
    return "float field parser";
  }

  @Override
  public String key() {
    // Every instance returns this same key, which is also the key attached to its parsing errors.
    return "float";
  }

  /**
   * @param sequence char sequence to parse
   * @return float value from the sequence representation
   * @see TypeFormat#parseFloat(CharSequence)
   */
  public static float parseAsFloat(final CharSequence sequence) {
    return TypeFormat.parseFloat(sequence);
  }
}
