/*
 * Maps int keys to dense positions 0, 1, 2 and so on, in insertion order, storing each key at its
 * own position in keys and finding it again through the open-addressing hash table inherited from
 * the parent. mapInt hashes the key and probes linearly from that slot until it meets the key or
 * an empty slot (-1); on a miss it appends the key at index size, records that index in the slot
 * and then raises size. getIntPosition runs the same probe read-only. The hash table grows before
 * it reaches half full, and keys doubles through order when it is full. Serialization writes the
 * size and the key array, and reading re-maps every key in stored order.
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
 * Dictionary for ints starting at position 0.
 */
public class IntegerDictionary extends AbstractDictionary<Integer>
    implements IWritableDictionary.IIntegerDictionary {

  /** Serial Version UID. */
  private static final long serialVersionUID = -627716951562403789L;

  /**
   * Raw offset of the keys field, used by expandKeys to publish a grown array with an ordered
   * write.
   */
  static final long KEYS_OFFSET = UnsafeUtil.getFieldOffset(IntegerDictionary.class, "keys");

  /** The values associated they position in the dictionary. */
  protected int[] keys;

  /** Default constructor. */
  public IntegerDictionary() {
    this(16L);
  }

  /**
   * Constructor with an initial capacity.
   *
   * @param initialCapacity The expected number of entries in the dictionary.
   */
  public IntegerDictionary(final long initialCapacity) {
    super(initialCapacity, false);
    // The array is sized to 2^order as set by the parent constructor, computed in long and capped
    // at Integer.MAX_VALUE so order 31 cannot overflow.
    this.keys = new int[(int) Math.min(1L << order, Integer.MAX_VALUE)];
  }

  @Override
  public Integer read(final int position) {
    return readInt(position);
  }

  @Override
  public int readInt(final int position) {
    // A position is a direct index into keys, so reading by position costs one array access.
    return this.keys[position];
  }

  @Override
  protected int hashCode(final Integer key) {
    return intHashCode(key);
  }

  /**
   * @param key The int key to hash.
   * @return The hash code of the key
   */
  public static int intHashCode(final int key) {
    // cf. MurmurHash3
    int h = key;

    // Folds the high half into the low half, so the low bits kept by the table mask depend on the
    // whole key.
    h ^= h >>> 16;
    // Multiply and shift rounds keep spreading bits; int overflow here wraps by design of the
    // mixing.
    h *= 0x85ebca6b;
    h ^= h >>> 13;
    h *= 0xc2b2ae35;

    return h;
  }

  @Override
  public int getPosition(final Integer key) {
    // A null key is reported absent (-1) instead of being unboxed.
    return key != null ? getIntPosition(key) : -1;
  }

  @Override
  public int getIntPosition(final int key) {
    // GET DATA-STRUCTURES
    final int size = size();
    AbstractHash.HashTable hashTable = this.hashTable;

    // HASH
    final int hash = intHashCode(key);
    int slot = hash;
    final int mask = hashTable.mask();

    // LOOK-UP
    while (true) {
      // Masking keeps the probe inside the table and wraps from the last slot back to slot 0.
      slot = slot & mask;
      final int recordedAddress = hashTable.read(slot);
      // An empty slot ends the probe chain, so the key was never mapped.
      if (recordedAddress == -1) {
        return -1;
      } else if (recordedAddress >= size) {
        // mapInt writes the slot before raising size, so an address at or past size belongs to an
        // entry that is not yet published and is treated as absent.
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
  public int map(final Integer key) {
    return mapInt(key);
  }

  @Override
  public int mapInt(final int key) {
    // GET DATA-STRUCTURES
    final int currentSize = size();
    AbstractHash.HashTable hashTable = this.hashTable;

    // At Integer.MAX_VALUE entries the next position would overflow int.
    if (currentSize == Integer.MAX_VALUE) {
      throw new IxdaRoRuntimeException(
          "Cannot map the key, the maximum key capacity (2147483647) has already been reached."
      );
    }

    // Growing when size reaches half the table length keeps load below one half, so the probe
    // always finds an empty slot; with 32 slots the table is expanded once size is 16.
    if (currentSize >= hashTable.length() >> 1) {
      hashTable = expandHashTable(hashTable);
      this.hashTable = hashTable;
    }

    // HASH
    final int hash = intHashCode(key);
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

    // With 16 keys stored in a 16-long array, expandKeys(17) doubles it to 32.
    if (currentSize >= keyCapacity()) {
      expandKeys(currentSize + 1);
    }

    // The key is stored first, then the slot, then size, so a reader that trusts size sees a
    // complete entry.
    this.keys[currentSize] = key;
    hashTable.write(slot, currentSize);

    setSize(currentSize + 1);

    return currentSize;
  }

  @Override
  protected void expandKeys(final int capacity) {
    // A negative capacity means currentSize + 1 overflowed int.
    if (capacity < 0) {
      throw new IllegalStateException(
          "Integer dictionary capacity overflow, cannot store more than 2,147,483,648 unique entries."
      );
    }
    final int currentCapacity = keyCapacity();
    if (capacity > currentCapacity) {
      int currentOrder = this.order;
      // len(currentCapacity) + 1 is the next power of 2, so order + 1
      currentOrder += 1;
      // Order 4 becomes 5, so capacity grows from 16 to 32.
      final int newKeyCapacity = (int) Math.min(Integer.MAX_VALUE, 1L << currentOrder);
      final int[] newKeys = Arrays.copyOf(this.keys, newKeyCapacity);
      this.order = currentOrder;
      // The ordered write publishes the array only after the copy is complete, so a reader sees
      // either the old array or a fully filled new one.
      UNSAFE.putOrderedObject(this, KEYS_OFFSET, newKeys);
    }
  }

  @Override
  public int keyCapacity() {
    return this.keys.length;
  }

  @Override
  protected boolean equals(final Integer key, final int address) {
    final int storedKey = this.keys[address];
    return key == storedKey;
  }

  @Override
  protected void storeKey(final int address, final Integer key, final int hash) {
    storeIntKey(key, address);
  }

  /**
   * Implementation of {@link #storeKey(int, Object, int)} without boxing/unboxing.
   */
  protected int storeIntKey(final int key, final int address) {
    this.keys[address] = key;
    return address;
  }

  @Override
  public int readHashCode(final int position) {
    // The hash is recomputed from the stored key rather than kept per entry.
    return intHashCode(this.keys[position]);
  }

  @Override
  public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
    super.readExternal(in);

    final int currentSize = in.readInt();
    final int[] inputKeys = (int[]) in.readObject();

    // Keys are re-mapped in stored order, rebuilding the hash table instead of reading one.
    for (int k = 0; k < currentSize; ++k) {
      final int key = inputKeys[k];
      map(key);
    }
  }

  @Override
  public void writeExternal(final ObjectOutput out) throws IOException {
    // Do not call super.
    final int currentSize = size();
    final int[] currentKeys = this.keys;

    // The whole array is written, unused tail included; the size written first tells the reader
    // where to stop.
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
    // The length attribute reports the entry count, while the footprint covers the full array
    // capacity.
    return super.getMemoryStatistic(blockIdsCollector).append(
        new DefaultMemoryStatistic.Builder()
            .withName("Keys")
            .withCreatorClasses(this.getClass())
            .withAttribute("length", size())
            .withMemoryFootPrint(0L,
                AMemoryStatistic.arrayHeapFootPrint(int.class, this.keys.length))
            .build()
    );
  }
}
