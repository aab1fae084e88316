/*
 * Builds String arrays for the "string" vector parser: newVector allocates an array of the
 * requested size, and fillVector stores each item's text unchanged at its index.
 */
package com.ixdaro.tech.core.internal.format.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoParsingException;
import com.ixdaro.tech.core.api.format.IParser;
import com.ixdaro.tech.core.internal.log.MessageUtil;

/**
 * Parser for a vector of String.
 */
public class StringVectorParser extends AVectorParser<String[]> {

  public StringVectorParser(Integer length, Character delimiter) {
    super("string", length, delimiter);
  }

  /**
   * Uses a variable length and the interface's default vector delimiter.
   */
  public StringVectorParser() {
    this(VARIABLE_LENGTH, IParser.getVectorDefaultDelimiter());
  }

  @Override
  protected void fillVector(final String[] vector, final int index, final CharSequence item) {
    final String parsed;
    try {
      parsed = item.toString();
    } catch (final Exception exception) {
      // A failure converting an item is reported with that item and its index, and is tagged as a
      // vector format error with this parser's prefix.
      throw new IxdaRoParsingException(
          MessageUtil.formMessage(
              "Parsing error: the parsing of sequence \"{0}\" failed for vector index {1}.", item, index),
          exception,
          IxdaRoParsingException.ParsingExceptionType.VECTOR_FORMAT,
              this.prefix);
    }
    vector[index] = parsed;
  }

  @Override
  protected String[] newVector(int vectorSize) {
    return new String[vectorSize];
  }
}
