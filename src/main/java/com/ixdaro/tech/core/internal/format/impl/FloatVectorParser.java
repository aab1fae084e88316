package com.ixdaro.tech.core.internal.format.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoParsingException;
import com.ixdaro.tech.core.api.format.IParser;
import com.ixdaro.tech.core.internal.log.MessageUtil;

import javolution.text.TypeFormat;

/**
 * Vector parser of float[].
 *
 * @see FloatParser
 */
public class FloatVectorParser extends AVectorParser<float[]> {

  /**
   * Constructor.
   *
   * @param length    length of the vector to build
   * @param delimiter delimiter of the vector elements
   */
  public FloatVectorParser(final Integer length, final char delimiter) {
    // "float" is the key prefix, also used as the key in element errors.
    super("float", length, delimiter);
  }

  /**
   * Default constructor with variable length and the default vector delimiter
   */
  public FloatVectorParser() {
    this(AVectorParser.VARIABLE_LENGTH, IParser.getVectorDefaultDelimiter());
  }

  @Override
  protected void fillVector(final float[] vector, final int index, final CharSequence sequence) {
    final float value;
    try {
      // Calls TypeFormat directly rather than through FloatParser; both use the same parsing.
      value = TypeFormat.parseFloat(sequence);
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
  protected float[] newVector(int vectorSize) {
    return new float[vectorSize];
  }
}
