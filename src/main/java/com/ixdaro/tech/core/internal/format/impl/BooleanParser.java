package com.ixdaro.tech.core.internal.format.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoParsingException;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.format.IBooleanParser;
import com.ixdaro.tech.core.api.registry.impl.PluginValue;

import javolution.text.TypeFormat;

/** Implementation of {@link IBooleanParser} */
public class BooleanParser extends PluginValue implements IBooleanParser {

  @Override
  public Boolean parse(CharSequence sequence) throws IxdaRoRuntimeException {
    try {
      // An empty sequence gives null rather than false; a null sequence throws.
      return sequence.isEmpty() ? null : parseAsBoolean(sequence);
    } catch (IllegalArgumentException e) {
      throw new IxdaRoParsingException(
          e, IxdaRoParsingException.ParsingExceptionType.FORMAT, key());
    }
  }

  @Override
  public boolean parseBoolean(CharSequence sequence) throws NumberFormatException {
    try {
      // Unlike parse, an empty sequence is not treated as null here and fails to parse.
      return parseAsBoolean(sequence);
    } catch (IllegalArgumentException e) {
      // IxdaRoParsingException is thrown even though the signature declares
      // NumberFormatException.
      throw new IxdaRoParsingException(
          e, IxdaRoParsingException.ParsingExceptionType.FORMAT, key());
    }
  }

  @Override
  public String description() {
    return "boolean field parser";
  }

  @Override
  public String key() {
    return "boolean";
  }

  /**
   * Parse boolean from {@link CharSequence} csq.
   *
   * @param sequence {@link CharSequence} to parse
   * @return the boolean value of the {@link CharSequence}
   * @throws IllegalArgumentException if the sequence does not contain a parsable boolean.
   */
  public static boolean parseAsBoolean(CharSequence sequence) {
    return TypeFormat.parseBoolean(sequence);
  }
}
