package com.ixdaro.tech.chunks.internal.impl;

import java.util.stream.Stream;

/**
 * Each constant owns one bit of a control word, and allOf/allBut build masks that isEnabled tests.
 */
public enum FrequencyCompressionType {

  /**
   * Allow frequent value compression on a chunk of integers
   */
  INTEGER(0),
  /**
   * Allow frequent value compression on a chunk of longs
   */
  LONG(1),
  /**
   * Allow frequent value compression on a chunk of floats
   */
  FLOAT(2),
  /**
   * Allow frequent value compression on a chunk of doubles
   */
  DOUBLE(3),
  /**
   * Allow frequent value compression on a chunk of objects
   */
  OBJECT(4),


  ;

  /**
   * Default compression types allowed: all but {@link #INTEGER}.
   */
  @SuppressWarnings("Si")
  public static final int DEFAULT_COMPRESSIONS = allBut(INTEGER);

  private final int bitMask;

  FrequencyCompressionType(final int position) {
    // 2 << position uses bits 1 to 5, so INTEGER is 2 and OBJECT is 32; bit 0 is never used.
    bitMask = 2 << position;
  }

  private int bitMask() {
    return bitMask;
  }

  /**
   * Checks if the compression type is enabled in the controlWord.
   *
   * @param controlWord the one that might contain a compression type.
   * @return true is the type is enabled, false otherwise.
   */
  public boolean isEnabled(final int controlWord) {
    // Set bits outside this type's mask are ignored.
    return (controlWord & bitMask()) == bitMask();
  }

  /**
   * Computes the control word containing all of the given frequency merging types.
   *
   * @param types the types to enable.
   * @return the control word.
   */
  public static int allOf(final FrequencyCompressionType... types) {
    // An empty argument list gives 0, meaning no type is enabled.
    return Stream.of(types)
        .mapToInt(FrequencyCompressionType::bitMask)
        .reduce(0, (result, bit) -> result | bit);
  }

  /**
   * Computes the control word to disable all of the given frequency compression types.
   *
   * @param types the types to disable.
   * @return the control word.
   */
  public static int allBut(final FrequencyCompressionType... types) {
    // Starts from all ones (-1) and clears each given bit, so allBut(INTEGER) is -1 with bit 1
    // cleared, and an empty list enables every type.
    return Stream.of(types)
        .mapToInt(type -> ~type.bitMask())
        .reduce(-1, (result, bit) -> result & bit);
  }
}
