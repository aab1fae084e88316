package com.ixdaro.tech.dictionaries.internal.impl;

/**
 * {@link LongDictionary} variant with its own hashing of the long keys.
 */
public class PackedIntDictionary extends LongDictionary {

  /**
   * Default constructor.
   */
  public PackedIntDictionary() {
    super();
  }

  /**
   * Constructor with an initial capacity.
   *
   * @param initialCapacity The expected number of entries in the dictionary.
   */
  public PackedIntDictionary(final int initialCapacity) {
    super(initialCapacity);
  }

  @Override
  protected int longHashCode(final long l) {
    // cf. MurmurHash3
    int h = (int) (l ^ (l >>> 31));

    // Murmur3 finalizer mixing on the folded value.
    h ^= h >>> 16;
    h *= 0x85ebca6b;
    h ^= h >>> 13;
    h *= 0xc2b2ae35;

    return h;
  }
}
