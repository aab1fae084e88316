package com.ixdaro.tech.core.internal.format.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoParsingException;
import com.ixdaro.tech.core.api.format.IParser;
import com.ixdaro.tech.core.internal.log.MessageUtil;

import javolution.text.TypeFormat;

/** Vector parser implementation for Boolean values. */
public class BooleanVectorParser extends AVectorParser<boolean[]> {

  /**
   * @param desiredLength the length of the vector
   * @param delimiter the {@link Character} used as field delimiter
   */
  public BooleanVectorParser(Integer desiredLength, char delimiter) {
    super("boolean", desiredLength, delimiter);
  }

  /**
   * Builds a vector parser with variable length and the default vector delimiter.
   *
   * @see IParser#getVectorDefaultDelimiter()
   */
  public BooleanVectorParser() {
    this(VARIABLE_LENGTH, IParser.getVectorDefaultDelimiter());
  }

  @Override
  protected void fillVector(boolean[] vector, int index, CharSequence sequence) {
    final boolean value;
    try {
      // Each element must be a boolean literal; the failure reports the vector index so the bad
      // element can be found.
      value = TypeFormat.parseBoolean(sequence);
    } catch (IllegalArgumentException e) {
      throw new IxdaRoParsingException(
          MessageUtil.formMessage(
              "Parsing error: the parsing of sequence \"{0}\" failed for vector index {1}.",
              sequence, index),
          e,
          IxdaRoParsingException.ParsingExceptionType.VECTOR_FORMAT,
          this.prefix);
    }
    // Assigned only after a successful parse, so a failure leaves the slot unchanged.
    vector[index] = value;
  }

  @Override
  protected boolean[] newVector(int length) {
    return new boolean[length];
  }
}
