package com.ixdaro.tech.core.internal.hash;

/**
 * Utility class to compute the hash code and the string representation of object arrays.
 */
public final class TupleHashing {

  /**
   * Fixed initial hash state.
   */
  static final int INITIAL_HASH = 0x6fd;

  private TupleHashing() {
    super();
  }

  /**
   * Rotate integer value left.
   */
  private static final int rotate(int num, int amount) {
    // Callers pass 13 or 15; an amount of 0 would shift right by 32, which Java reduces to a shift
    // of 0.
    return (num << amount) | (num >>> (32 - amount));
  }

  /**
   * Final avalanche mixing of the hash state.
   */
  private static final int mix(int h) {
    // Murmur3 finalization step
    h ^= h >>> 16;
    // These multiplications wrap around modulo 2^32 on purpose; overflow is part of the mixing.
    h *= 0x85ebca6b;
    h ^= h >>> 13;
    h *= 0xc2b2ae35;
    h ^= h >>> 16;
    return h;
  }

  /**
   * Compute an order-dependent hash code for an object array, using Murmur3-style mixing.
   *
   * @param coordinates the object array.
   * @return the hash code for the array.
   */
  public static final int hashCode(final Object... coordinates) {

    // use a fixed initial value rather than a seed
    final int length = coordinates.length;
    // A fixed start value makes the hash identical across runs and JVMs for equal element hashes.
    int h1 = INITIAL_HASH;

    // stating constants for mixing
    int c1 = 0xcc9e2d51;
    int c2 = 0x1b873593;

    // Elements are folded from last to first, so the result depends on both values and order;
    // reversing this loop changes every hash.
    for (int i = length - 1; i >= 0; i--) {
      int k1 = hashCode(coordinates[i]);
      k1 = c1 * k1;
      k1 = rotate(k1, 15);
      k1 = c2 * k1;

      h1 ^= k1;
      h1 = rotate(h1, 13);
      h1 = h1 * 5 + 0xe6546b64;
    }

    // apply final mixing step, incorporating len
    h1 ^= length;
    h1 = mix(h1);

    return h1;
  }

  /**
   * Compute the hash code fo the object.
   *
   * @param coordinate coordinate to be hashed.
   * @return the hash code of the coordinate.
   */
  private static final int hashCode(final Object coordinate) {
    // Chooses a distributed number for the null object
    return ((coordinate == null)
        ? 508876969
        : coordinate.hashCode());
  }

  /**
   * Get the string representation of the ordered tuple.
   *
   * @param coordinates coordinates array.
   * @return the string representation.
   */
  public static String toString(final Object... coordinates) {

    final StringBuilder buf = new StringBuilder("[");

    for (int i = 0; i < coordinates.length; i++) {
      buf.append(coordinates[i]);
      if (i < coordinates.length - 1) {
        buf.append(", ");
      }
    }

    buf.append("]");

    return buf.toString();
  }
}
