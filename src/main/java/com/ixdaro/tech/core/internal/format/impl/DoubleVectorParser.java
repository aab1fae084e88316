package com.ixdaro.tech.core.internal.format.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoParsingException;
import com.ixdaro.tech.core.api.format.IParser;
import com.ixdaro.tech.core.internal.log.MessageUtil;

/**
 * Vector parser of double[].
 *
 * @see DoubleParser
 */
public class DoubleVectorParser extends AVectorParser<double[]> {

  /**
   * Constructor.
   *
   * @param length    length of the vector to build
   * @param delimiter delimiter of the vector elements
   */
  public DoubleVectorParser(final Integer length, final char delimiter) {
    // "double" is the key prefix, also used as the key in element errors.
    super("double", length, delimiter);
  }

  /**
   * Default constructor with variable length and the default vector delimiter
   */
  public DoubleVectorParser() {
    this(AVectorParser.VARIABLE_LENGTH, IParser.getVectorDefaultDelimiter());
  }

  @Override
  protected void fillVector(final double[] vector, final int index, final CharSequence sequence) {
    final double value;
    try {
      // Each element goes through the same length-based routing as DoubleParser, so long or
      // scientific elements are also accepted.
      value = DoubleParser.getParsedDouble(sequence);
    } catch (NumberFormatException e) {
      throw new IxdaRoParsingException(
              MessageUtil.formMessage("Parsing error: the parsing of sequence \"{0}\" failed for vector index {1}.", sequence, index),
              e,
              IxdaRoParsingException.ParsingExceptionType.VECTOR_FORMAT,
              this.prefix);
    }
    // Assigned only after a successful parse, so a failing element leaves the vector slot
    // unchanged.
    vector[index] = value;
  }

  @Override
  protected double[] newVector(int vectorSize) {
    return new double[vectorSize];
  }
}
