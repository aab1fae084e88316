package com.ixdaro.tech.chunks.internal.array.impl;

import java.util.Arrays;

/**
 * This utility class contains methods related to the management of the nullity of primitive chunks.
 */
public final class ArrayChunkNullable {

  /**
   * Private constructor.
   */
  private ArrayChunkNullable() {
    super();
  }

  /**
   * Returns a new array of long that can be used to represent the nullity of a chunk of scalars of
   * a given size.
   *
   * @param capacity capacity of the chunk whose nullity must be managed
   *
   * @return an array of the correct size to represent the nullity of the chunk
   */
  public static long[] createNullable(final int capacity) {
    // One 64-bit word per 64 positions, rounded up; for example a capacity of 100 gives floor 1
    // and then 2 words.
    final int floor = capacity >>> 6;

    if (floor << 6 != capacity) {
      return new long[floor + 1];
    }
    return new long[floor];
  }

  /**
   * @param nullable  the array used to hold the nullity
   * @param position the position to consider
   *
   * @return <code>true</code> if the chunk contains null at the given position
   */
  public static boolean isNull(final long[] nullable, final int position) {
    final long bucket = nullable[position >>> 6];
    // A cleared bit means null, so a freshly created or cleared array reports every position as
    // null.
    return 0 == (1L << (position & 0x3f) & bucket);
  }

  /**
   * Switches the nullity of the value of the given chunk at the given position to
   * <code>null</code>.
   *
   * @param nullable  the array used to hold the nullity
   * @param position the position of the value to switch to <code>null</code>
   */
  public static void setNull(final long[] nullable, final int position) {
    final int bucketPosition = position >>> 6;
    final int bucketIndex = position & 0x3f;

    // Bit position & 0x3f of word position >>> 6; for example position 70 maps to word 1, bit 6.
    nullable[bucketPosition] &= ~(1L << bucketIndex);
  }

  /**
   * Switches the nullity of the value of the given chunk at the given position to not null.
   *
   * @param nullable  the array used to hold the nullity
   * @param position the position of the value to switch to not null
   */
  public static void setNotNull(final long[] nullable, final int position) {
    final int bucketPosition = position >>> 6;
    final int bucketIndex = position & 0x3f;

    nullable[bucketPosition] |= (1L << bucketIndex);
  }

  /**
   * Clears the nullity of the chunk.
   *
   * @param nullable  the array used to hold the nullity
   */
  public static void clear(final long[] nullable) {
    // Clearing every bit to zero marks every position as null.
    Arrays.fill(nullable, 0L);
  }

  /**
   * Sets the whole nullity of the chunk to not null.
   *
   * @param nullable  the array used to hold the nullity
   */
  public static void setAllNotNull(final long[] nullable) {
    // Setting every bit, including any padding bits past the capacity, marks every position as not
    // null.
    Arrays.fill(nullable, 0xffffffffffffffffL);
  }

}
