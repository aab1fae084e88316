/*
 * Maps long keys to dense positions 0, 1, 2 and so on, in insertion order, keeping each key at its
 * position in a long array and locating it through the parent's open-addressing hash table.
 * mapLong hashes the key, probes linearly from that slot for the key or an empty slot (-1), and on
 * a miss stores the key at index size, records that index in the slot and then increments size.
 * getLongPosition performs the same probe without writing. Before a probe, the hash table is
 * expanded once half full; keys doubles via order when full. longHashCode is overridable, and
 * every lookup, insertion and readHashCode goes through it.
 */
package com.ixdaro.tech.dictionaries.internal.impl;

import com.ixdaro.tech.chunks.internal.pool.impl.ATasksPerNumaNode;
import com.ixdaro.tech.chunks.internal.pool.impl.TasksPerNumaNode;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.util.UnsafeUtil;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.dictionaries.private_.impl.AbstractDictionary;
import com.ixdaro.tech.dictionaries.private_.impl.AbstractHash;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

/**
 * Dictionary for longs starting at position 0.
 */
public class LongDictionary extends AbstractDictionary<Long>
    implements IWritableDictionary.ILongDictionary {

  /** Serial Version UID. */
  private static final long serialVersionUID = -62771651562403789L;

  /**
   * Field offset of keys, needed by expandKeys for the ordered store of the grown array.
   */
  static final long KEYS_OFFSET = UnsafeUtil.getFieldOffset(LongDictionary.class, "keys");

  /** The values associated they position in the dictionary. */
  protected long[] keys;

  /** Default constructor. */
  public LongDictionary() {
    // Default capacity of 16 expected entries.
    this(16);
  }

  /**
   * Constructor with an initial capacity.
   *
   * @param initialCapacity The expected number of entries in the dictionary.
   */
  public LongDictionary(final int initialCapacity) {
    super(initialCapacity, false);
    // Capacity 2^order from the parent constructor, computed in long and capped at
    // Integer.MAX_VALUE.
    this.keys = new long[(int) Math.min(1L << order, Integer.MAX_VALUE)];
  }

  @Override
  public Long read(final int position) {
    return readLong(position);
  }

  @Override
  public long readLong(final int position) {
    // Positions index keys directly.
    return this.keys[position];
  }

  @Override
  protected int hashCode(final Long key) {
    return longHashCode(key);
  }

  /**
   * @param key The long key to hash.
   * @return The hash code of the key
   */
  protected int longHashCode(final long key) {
    // cf. MurmurHash3
    int h = (int) (key ^ (key >>> 32));

    // After folding the two 32-bit halves, the high 16 bits are mixed down so the masked low bits
    // depend on the whole key.
    h ^= h >>> 16;
    // Multiplications wrap in int arithmetic and spread each input bit across the result.
    h *= 0x85ebca6b;
    h ^= h >>> 13;
    h *= 0xc2b2ae35;

    return h;
  }

  @Override
  public int getPosition(final Long key) {
    // Null is reported as absent (-1) rather than unboxed.
    return key != null ? getLongPosition(key) : -1;
  }

  @Override
  public int getLongPosition(final long key) {
    // GET DATA-STRUCTURES
    final int size = size();
    AbstractHash.HashTable hashTable = this.hashTable;

    // HASH
    final int hash = longHashCode(key);
    int slot = hash;
    final int mask = hashTable.mask();

    // LOOK-UP
    while (true) {
      // The mask keeps the slot in range and wraps probing back to slot 0.
      slot = slot & mask;
      final int recordedAddress = hashTable.read(slot);
      if (recordedAddress == -1) {
        // Empty slot: the probe chain ends without the key.
        return -1;
      } else if (recordedAddress >= size) {
        // An address not yet covered by size is an entry mapLong has not finished publishing.
        return -1;
      } else {
        if (key == this.keys[recordedAddress]) {
          return recordedAddress;
        }
        // else: collision
      }

      slot += 1;
    }
  }

  @Override
  public int map(final Long key) {
    return mapLong(key);
  }

  @Override
  public int mapLong(final long key) {
    // GET DATA-STRUCTURES
    final int currentSize = size();
    AbstractHash.HashTable hashTable = this.hashTable;

    // A further entry would need position Integer.MAX_VALUE + 1, which int cannot hold.
    if (currentSize == Integer.MAX_VALUE) {
      throw new IxdaRoRuntimeException(
          "Cannot map the key, the maximum key capacity (2147483647) has already been reached."
      );
    }

    // Load is kept under one half, which guarantees the probe loop below stops at an empty slot; a
    // 64-slot table grows when size reaches 32.
    if (currentSize >= hashTable.length() >> 1) {
      hashTable = expandHashTable(hashTable);
      this.hashTable = hashTable;
    }

    // HASH
    final int hash = longHashCode(key);
    int slot = hash;
    final int mask = hashTable.mask();

    // LOOK-UP
    while (true) {
      slot = slot & mask;
      final int recordedAddress = hashTable.read(slot);
      if (recordedAddress == -1) {
        // Free slot => ADD
        break;
      } else if (key == this.keys[recordedAddress]) {
        // Hit => RETURN
        return recordedAddress;
      }

      slot += 1;
    }

    // A full key array, for example 32 of 32, grows to 64 before the key is stored.
    if (currentSize >= keyCapacity()) {
      expandKeys(currentSize + 1);
    }

    // Storing the key, then the slot, then size means size only counts complete entries.
    this.keys[currentSize] = key;
    hashTable.write(slot, currentSize);

    setSize(currentSize + 1);

    return currentSize;
  }

  @Override
  protected void expandKeys(final int capacity) {
    // Negative capacity comes from currentSize + 1 overflowing.
    if (capacity < 0) {
      throw new IllegalStateException(
          "Long dictionary capacity overflow, cannot store more than 2,147,483,648 unique entries."
      );
    }
    final int currentCapacity = keyCapacity();
    if (capacity > currentCapacity) {
      int currentOrder = this.order;
      // len(currentCapacity) + 1 is the next power of 2, so order + 1
      currentOrder += 1;
      // Computed in long so order 31 does not overflow, then capped at Integer.MAX_VALUE.
      final int newKeyCapacity = (int) Math.min(Integer.MAX_VALUE, 1L << currentOrder);
      final long[] newKeys = Arrays.copyOf(this.keys, newKeyCapacity);
      this.order = currentOrder;
      // The ordered store makes the fully copied array visible before any later write through the
      // field.
      UNSAFE.putOrderedObject(this, KEYS_OFFSET, newKeys);
    }
  }

  @Override
  public int keyCapacity() {
    return this.keys.length;
  }

  @Override
  protected boolean equals(final Long key, final int address) {
    final long storedKey = this.keys[address];
    // The boxed key is unboxed for the comparison.
    return key == storedKey;
  }

  @Override
  protected void storeKey(final int address, final Long key, final int hash) {
    storeIntKey(address, key);
  }

  /**
   * Implementation of {@link #storeKey(int, Object, int)} without boxing/unboxing.
   */
  protected void storeIntKey(final int address, final long key) {
    this.keys[address] = key;
  }

  @Override
  public int readHashCode(final int position) {
    // Rehashes the stored key using the same longHashCode as lookups.
    return longHashCode(this.keys[position]);
  }

  @Override
  public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
    super.readExternal(in);

    final int currentSize = in.readInt();
    final long[] inputKeys = (long[]) in.readObject();

    // Re-mapping in stored order rebuilds the hash table from the keys alone.
    for (int k = 0; k < currentSize; ++k) {
      final long key = inputKeys[k];
      map(key);
    }
  }

  @Override
  public void writeExternal(final ObjectOutput out) throws IOException {
    // The parent state is written first, matching readExternal, which reads the parent state
    // before the keys.
    super.writeExternal(out);

    final int currentSize = size();
    final long[] currentKeys = this.keys;

    // The size precedes the array so the reader ignores the unused tail.
    out.writeInt(currentSize);
    out.writeObject(currentKeys);
  }

  @Override
  public void destroy() {
    // Nothing to unload.
  }

  @Override
  public ATasksPerNumaNode compress(final boolean destroyOnly) {
    // Nothing done.
    return TasksPerNumaNode.empty();
  }

  @Override
  public AMemoryStatistic getMemoryStatistic(
      final IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
    // Reports the entry count as length and the footprint of the whole allocated array.
    return super.getMemoryStatistic(blockIdsCollector).append(
        new DefaultMemoryStatistic.Builder()
            .withName("Keys")
            .withCreatorClasses(this.getClass())
            .withAttribute("length", size())
            .withMemoryFootPrint(0L,
                AMemoryStatistic.arrayHeapFootPrint(long.class, this.keys.length))
            .build()
    );
  }
}
