package com.ixdaro.tech.dictionaries.internal.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.dictionaries.avinternal.Dictionary;
import com.ixdaro.tech.dictionaries.private_.impl.AbstractHash;

/**
 * Abstract dictionary specialization for pairs of objects.
 *
 * @param <LeftT> The type of the left part of the pair.
 * @param <RightT> The type of the right part of the pair.
 * @param <PairT> The type of the pair.
 */
public abstract class PairDictionary<LeftT, RightT, PairT> extends Dictionary<PairT> {

  /**
   * Default constructor.
   */
  protected PairDictionary() {
    this(16L);
  }

  /**
   * Constructor with an initial capacity.
   *
   * @param initialCapacity The expected number of entries in the dictionary.
   */
  protected PairDictionary(final long initialCapacity) {
    super(initialCapacity);
  }

  /**
   * Checks two pairs are identical.
   *
   * @param left The left value to compare.
   * @param right The right value to compare.
   * @param address The start address of the compared pair.
   *
   * @return Whether the pairs are identical.
   */
  protected abstract boolean equals(
      final LeftT left,
      final RightT right,
      final int address
  );

  /**
   * @param left The left value to hash.
   * @param right The right value to hash.
   * @return The hash code of the pair.
   */
  protected abstract int hash(final LeftT left, final RightT right);

  /**
   * Stores a key composed of two values.
   *
   * @param left The left value to store.
   * @param right The right value to store.
   * @param hash The hash code of the key.
   * @param address The address where to store the key.
   * @param keySize The number of available addresses for the key to store
   */
  protected abstract void storePair(
      final LeftT left,
      final RightT right,
      final int hash,
      final int address,
      final long keySize
  );

  /**
   * Maps a pair in the dictionary.
   *
   * @param left The left part of the pair to map.
   * @param right The right part of the pair to map.
   *
   * @return The position of the pair in the dictionary.
   */
  public int map(final LeftT left, final RightT right) {
    // The hash is computed once and reused both to probe and to store.
    return map(left, right, hash(left, right));
  }

  /**
   * Maps a pair given its hash.
   *
   * @param left The left part of the pair to map.
   * @param right The right part of the pair to map.
   * @param hash The precomputed hash code of the pair.
   *
   * @return The position of the map in the dictionary.
   */
  public int map(
      final LeftT left,
      final RightT right,
      final int hash
  ) {
    // GET DATA-STRUCTURES
    final int currentSize = size();
    AbstractHash.HashTable hashTable = this.hashTable;

    // LOOK-UP
    final int mask = hashTable.mask();
    int slot = hash;
    while (true) {
      // Linear probing; the mask wraps the slot back to the start of the table.
      slot = slot & mask;
      final int recordedAddress = hashTable.read(slot);
      if (recordedAddress == -1) {
        // The key array grows before storing, even if the table is then resized.
        expandKeysIfNeeded(currentSize);

        // Keeps the table at most half full so probing always finds an empty slot; half the table
        // length is also the key room passed to storePair.
        if (currentSize < hashTable.length() >> 1) {
          storePair(left, right, hash, currentSize, hashTable.length() >> 1);
          hashTable.write(slot, currentSize);
          setSize(currentSize + 1);
          return currentSize;
        } else {
          // After a resize, slots are recomputed from scratch by recursing; this happens at most
          // once, since the new table has room.
          hashTable = expandHashTable(hashTable);
          this.hashTable = hashTable;
          // The hash is passed on, so it is not computed again.
          return map(left, right, hash);
        }
      } else {
        // Stored hashes are compared before the pair equality, which can cost more.
        final int recordedHash = readHashCode(recordedAddress);
        if (recordedHash == hash && equals(left, right, recordedAddress)) {
          // Hits => RETURN
          return recordedAddress;
        }
        // else: collision
      }

      slot += 1;
    }
  }

  /**
   * Expand keys size if necessary.
   *
   * @param currentSize the current size, as integer.
   */
  private void expandKeysIfNeeded(final int currentSize) {
    if (currentSize >= keyCapacity()) {
      // currentSize + 1 would overflow to a negative number past Integer.MAX_VALUE.
      if (currentSize == Integer.MAX_VALUE) {
        throw new IxdaRoRuntimeException(
            "Cannot map the key, the maximum key capacity (2147483647) has already been reached."
        );
      }

      expandKeys(currentSize + 1);
    }
  }

  /**
   * Retrieves the position of a pair in the dictionary.
   *
   * @param left The left part of the pair to search.
   * @param right The right part of the pair to search.
   *
   * @return The position of the map in the dictionary or -1 if there is no such position.
   */
  public int getPosition(final LeftT left, final RightT right) {
    return getPosition(left, right, hash(left, right));
  }

  /**
   * Retrieves the position of a pair in the dictionary given its hash.
   *
   * @param left The left part of the pair to search.
   * @param right The right part of the pair to search.
   * @param hash The precomputed hash code of the pair.
   *
   * @return The position of the map in the dictionary or -1 if there is no such position.
   */
  public int getPosition(final LeftT left, final RightT right, final int hash) {
    // GET DATA-STRUCTURES
    final int size = size();
    AbstractHash.HashTable hashTable = this.hashTable;

    // LOOK-UP
    int slot = hash;
    final int mask = hashTable.mask();
    while (true) {
      slot = slot & mask;
      final int recordedAddress = hashTable.read(slot);
      if (recordedAddress == -1) {
        return -1;
      } else if (recordedAddress >= size) {
        return -1;
      } else {
        final int recordedHash = readHashCode(recordedAddress);
        if (recordedHash == hash && equals(left, right, recordedAddress)) {
          // Hit => RETURN
          return recordedAddress;
        }
        // else: collision
      }

      slot += 1;
    }
  }
}
