package com.ixdaro.tech.dictionaries.internal.impl;

import com.ixdaro.tech.chunks.internal.pool.impl.ATasksPerNumaNode;
import com.ixdaro.tech.chunks.internal.pool.impl.TasksPerNumaNode;
import com.ixdaro.tech.core.internal.index.Bits;
import com.ixdaro.tech.core.internal.monitoring.JmxAttribute;
import com.ixdaro.tech.core.internal.util.UnsafeUtil;
import com.ixdaro.tech.dictionaries.internal.IFixedLengthIntegerArrayDictionary;
import com.ixdaro.tech.dictionaries.internal.IPointList;
import com.ixdaro.tech.dictionaries.internal.util.PointHashing;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.DictionaryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implementation of {@link IFixedLengthIntegerArrayDictionary} that stores data in arrays and uses
 * rehash for resizing.
 */
public class IntegerArrayDictionaryWithHash implements IFixedLengthIntegerArrayDictionary {

  /** Serial Version UID. */
  private static final long serialVersionUID = 1L;

  /**
   * Sentinel for an empty hash table slot. The packed value of hash -1 and address -1 is the same
   * bit pattern, but addresses are never negative, so a used slot never equals it.
   */
  private static final long FREE_SLOT = -1L;

  private final int pointLength;

  private final long dictionaryId;

  /**
   * The number of keys in this dictionary.
   *
   * <p>Warning: every modification of this variable should be made first in the current innerDictionary <br>
   * (as it may lead to a memory issue).
   */
  private volatile int size = 0;

  /** The inner dictionary. */
  AInnerDictionary dictionary;

  /**
   * Build the hash table.
   *
   * @param pointLength the length of a point
   */
  public IntegerArrayDictionaryWithHash(final int pointLength) {
    this(pointLength, 16);
  }

  /**
   * Build the hash table.
   *
   * @param pointLength the length of a point
   * @param capacity the initial capacity of the dictionary
   */
  public IntegerArrayDictionaryWithHash(final int pointLength, final int capacity) {
    this(pointLength, capacity, Integer.MAX_VALUE);
  }

  /** Build the hash table with a bound on the length of a single keys array. */
  IntegerArrayDictionaryWithHash(
      final int pointLength, final int capacity, final int maxKeysLength) {
    this.pointLength = pointLength;
    this.dictionary = new InnerDictionary1D(this, UnsafeUtil.getOrder(capacity), maxKeysLength);
    // Each instance, including copies, draws a new identifier.
    this.dictionaryId = ID_GENERATOR.getAsLong();
  }

  /** Copy constructor. */
  public IntegerArrayDictionaryWithHash(final IntegerArrayDictionaryWithHash other) {
    this.pointLength = other.pointLength;
    this.size = other.size;
    // The copy gets its own inner dictionary bound to the new parent, because inner dictionaries
    // read and write size through their parent.
    this.dictionary = other.dictionary.deepCopy(this);
    this.dictionaryId = ID_GENERATOR.getAsLong();
  }

  @Override
  public boolean supportConcurrentReads() {
    // The inner dictionary is swapped on resize and size is updated without locking, so neither
    // reads nor writes may run concurrently.
    return false;
  }

  @Override
  public boolean supportConcurrentWrites() {
    return false;
  }

  /**
   * Resize the dictionary if necessary.
   *
   * @param dic the reference dictionary, used to find out if the resize is still needed.
   * @return the new dictionary, bigger, after the resize is done, the previous dictionary if the
   *     size of the previous dictionary is bigger
   */
  private AInnerDictionary resize(final AInnerDictionary dic) {
    final AInnerDictionary currentDic = this.dictionary;

    if (currentDic == dic) {
      // Resizing is allowed only when the table holds at least 2^order keys; anything less means
      // canStoreOneMoreKey failed for another reason, and the state is inconsistent.
      if (this.size < (1 << currentDic.order)) {
        throw new IllegalStateException();
      }
      // The new inner dictionary is published on the parent before it is returned, so later calls
      // and the retry in mapWithFlags or map both use it.
      this.dictionary = AInnerDictionary.resize(this, dic);
      return this.dictionary;
    } else {
      // Another call already replaced the dictionary with a larger one, so the caller retries on
      // that one rather than growing it again.
      if (currentDic.order > dic.order) {
        return currentDic;
      } else {
        throw new IllegalStateException();
      }
    }
  }

  //-------------------------------------------------------------------------
  // Internal static methods for the innerDictionaries
  //-------------------------------------------------------------------------

  /** Compute the hash of a point. */
  private static int hash(final int[] object) {
    return PointHashing.hashCode(object);
  }

  /**
   * Store a key.
   *
   * @param keyToStore the key
   * @param keys key array
   * @param address the key address
   */
  private static void storeKey(final int[] keyToStore, final int[] keys, final int address) {
    // Key address times point length gives the first int of that key in the flat array.
    System.arraycopy(keyToStore, 0, keys, address * keyToStore.length, keyToStore.length);
  }

  /**
   * Stores key from point list.
   *
   * @param pointList the list to read the point to store from
   * @param pointPosition the position of the point to store
   * @param keys the underlying array where the key is to be stored
   * @param address the address of the stored key
   */
  private static void storeKey(
      final IPointList pointList, final int pointPosition,
      final int[] keys, final int address) {
    final int len = pointList.readLength(pointPosition);
    // The stored point length is taken from the point list, not from the dictionary, so both must
    // agree or keys overlap.
    final int startIndex = address * len;
    for (int i = 0; i < len; i++) {
      keys[startIndex + i] = pointList.readCoordinate(pointPosition, i);
    }
  }

  /**
   * Check if a candidate key is equals to a stored key.
   *
   * @param testKey the key we test
   * @param keys the stored keys
   * @param address the address of the key to test in the keys
   * @return <code>true</code> if they are the same, <code>false</code> if not
   */
  private static boolean equalsKey(final int[] testKey, final int[] keys, final int address) {
    final int len = testKey.length;
    // A key at address 3 with length 4 starts at index 12.
    final int startIdx = address * len;

    for (int i = 0; i < len; i++) {
      if (testKey[i] != keys[startIdx + i]) {
        return false;
      }
    }
    return true;
  }

  /**
   * Check if a point form a {@link IPointList} is equal to the point stored in the internal array
   * (keys).
   *
   * @param pointList the point list we test
   * @param pointPosition the position of the point to test within the point list
   * @param keys the keys we are looking in
   * @param address the address of the point within the <code>keys</code> variable
   * @return <code>true</code> if they are equals, <code>false</code> if not.
   */
  private static boolean equalsKey(
      final IPointList pointList, final int pointPosition,
      final int[] keys, final int address) {
    final int len = pointList.readLength(pointPosition);
    final int startIdx = address * len;
    for (int i = 0; i < len; i++) {
      if (pointList.readCoordinate(pointPosition, i) != keys[startIdx + i]) {
        return false;
      }
    }

    return true;
  }

  //-------------------------------------------------------------------------

  @Override
  @JmxAttribute
  public String getType() {
    return getClass().toString();
  }

  @Override
  @JmxAttribute
  public int getSize() {
    return this.size;
  }

  @Override
  @JmxAttribute
  public List<String> getFirstElements() {
    // Lists at most 100 elements. Since read always throws, this fails for any dictionary that is
    // not empty.
    final int count = Math.min(100, getSize());
    final List<String> elements = new ArrayList<>(count);
    for (int i = 0; i < count; i++) {
      elements.add(String.format("%03d: %s", i, Arrays.toString(read(i))));
    }
    return elements;
  }

  @Override
  public int size() {
    return this.size;
  }

  @Override
  public int mapDouble(final double key) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int mapFloat(final float key) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int mapInt(final int key) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int mapLong(final long key) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int map(final int[] object) {
    // Drops the flag bits and keeps only the address in the low 32 bits.
    return Bits.unpack2(this.dictionary.mapWithFlags(object, hash(object)));
  }

  /**
   * Compute the address associated to a point which coordinates are stored in the given {@link
   * IPointList} at the given position. If the point is not mapped yet, store it and return its new
   * address.
   *
   * @param pointList the list of point where to read the coordinates of the point to map
   * @param pointPosition the position of the point to map in the given point list
   * @return the address of the corresponding point in the dictionary.
   */
  public int map(final IPointList pointList, final int pointPosition) {
    // The point list supplies its own hash for the point, which must match PointHashing on int
    // arrays, or the same point mapped both ways would be stored twice.
    return dictionary.map(pointList, pointPosition, pointList.readHashCode(pointPosition));
  }

  @Override
  public long mapAndHash(final int[] object) {
    final int h = hash(object);
    // The hash goes in the high half and the address in the low half of the result.
    return Bits.pack(h, Bits.unpack2(this.dictionary.mapWithFlags(object, h)));
  }

  @Override
  public long mapWithFlags(int[] array) {
    return this.dictionary.mapWithFlags(array, hash(array));
  }

  @Override
  public int getPosition(final int[] key) {
    // A null key is never stored, so it returns -1 without hashing. The size is read once so that
    // the probe uses a single consistent bound.
    return key == null ? -1 : this.dictionary.getPosition(key, hash(key), this.size);
  }

  @Override
  public int getDoublePosition(final double key) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int getFloatPosition(final float key) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int getIntPosition(final int key) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int getLongPosition(final long key) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void clear() {
    // Starts again at order 1 but keeps the key length bound, so a cleared dictionary resizes the
    // same way as before.
    this.dictionary = new InnerDictionary1D(this, 1, this.dictionary.maxKeysLength);
    this.size = 0;
  }

  @Override
  public int getOrder() {
    return this.dictionary.order;
  }

  @Override
  public long getDictionaryId() {
    return dictionaryId;
  }

  @Override
  public boolean isNullable() {
    return false;
  }

  @Override
  public int getPointLength() {
    return pointLength;
  }

  @Override
  public int getColumnCount() {
    return pointLength;
  }

  @Override
  public int readCoordinate(int pointPosition, int coordinateIndex) {
    return this.dictionary.readCoordinate(pointPosition, coordinateIndex, this.pointLength);
  }

  @Override
  public void transferCoordinates(int pointPosition, int[] coordinates) {
    this.dictionary.transferCoordinates(pointPosition, coordinates, this.pointLength);
  }

  @Override
  public void transferCoordinates(int pointPosition, int[] filter, int[] coordinates) {
    this.dictionary.transferCoordinates(pointPosition, filter, coordinates, this.pointLength);
  }

  @Override
  public boolean equals(int position, int[] coordinates) {
    return this.dictionary.equals(position, coordinates, this.pointLength);
  }

  @Override
  public boolean equals(int pointPosition, int[] filter, int[] coordinates) {
    return this.dictionary.equals(pointPosition, filter, coordinates, this.pointLength);
  }

  @Override
  public boolean equals(int position1, int position2, int coordinate) {
    return this.dictionary.equals(position1, position2, coordinate, this.pointLength);
  }

  @Override
  public boolean equals(int position1, int position2, int[] filter) {
    return this.dictionary.equals(position1, position2, filter, this.pointLength);
  }

  @Override
  public IntegerArrayDictionaryWithHash deepCopy() {
    return new IntegerArrayDictionaryWithHash(this);
  }

  @Override
  public int readHashCode(int pointPosition) {
    throw inefficientException();
  }

  @Override
  public int[] read(int position) {
    throw inefficientException();
  }

  @Override
  public double readDouble(int position) {
    throw new UnsupportedOperationException();
  }

  @Override
  public float readFloat(int position) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int readInt(int position) {
    throw new UnsupportedOperationException();
  }

  @Override
  public long readLong(int position) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int[] readCoordinates(int position) {
    throw inefficientException();
  }

  @Override
  public Point readPoint(int pointPosition) {
    throw inefficientException();
  }

  private static UnsupportedOperationException inefficientException() {
    return new UnsupportedOperationException("Inefficient");
  }

  //-------------------------------------------------------------------------
  // Inner dictionaries, depending on keys configuration
  //-------------------------------------------------------------------------

  /** Inner dictionary common behaviour. */
  abstract static class AInnerDictionary implements IInternalMemoryMonitored, Serializable {

    protected final IntegerArrayDictionaryWithHash parent;

    // ===================== HashTable =====================
    /** The order of the dictionary. */
    protected final int order;

    /**
     * The hash table. Each used slot holds the hash code and the address of a key packed into a
     * long; free slots hold -1.
     */
    protected final long[] hashTable;

    // ===================== Keys =====================
    protected final int maxKeysLength;


    protected AInnerDictionary(
        final IntegerArrayDictionaryWithHash parent, final int order, final int maxKeysLength) {
      this.parent = parent;
      // Store integer indices in an int so that we don't overflow the range:
      final int maxOrderFor1DArray =
          calculateMaxOrder(maxKeysLength, parent.pointLength);
      // The order is capped so the keys array of 2^order points stays within maxKeysLength; the
      // hash table below is still sized from the requested order.
      this.order = Math.min(order, maxOrderFor1DArray);
      // maxKeysLength is rounded down to a whole number of points at a power-of-two count, so
      // resize checks compare against an exact array size.
      this.maxKeysLength =
          (1 << maxOrderFor1DArray) * parent.pointLength;
      // The hash table has twice as many slots as keys fit in the keys array, so linear probing
      // always finds a free slot and the load stays at or below one half. Order 4 gives 16 keys
      // and 32 slots.
      this.hashTable = new long[1 << (order + 1)];
      Arrays.fill(this.hashTable, -1L);
    }

    protected AInnerDictionary(
        final IntegerArrayDictionaryWithHash parent,
        final long[] hashTable, final int order, final int maxKeysLength) {
      this.parent = parent;
      this.hashTable = hashTable;
      this.order = order;
      this.maxKeysLength = maxKeysLength;
    }

    /** Resize the current dictionary to order+1 */
    protected AInnerDictionary(final IntegerArrayDictionaryWithHash parent, final AInnerDictionary oldDictionary) {
      this.parent = parent;
      this.maxKeysLength = oldDictionary.maxKeysLength;
      this.order = oldDictionary.order + 1;
      this.hashTable = new long[1 << (this.order + 1)];
      Arrays.fill(this.hashTable, -1L);

      long slotVal;
      long[] ht = this.hashTable;
      int mask = ht.length - 1;
      // Each old entry keeps its packed hash and address, so keys never move on a resize; only the
      // slot is recomputed from the stored hash with the wider mask.
      for (final long value : oldDictionary.hashTable) {
        slotVal = value;
        if (slotVal != FREE_SLOT) {
          int hash = getHash(slotVal);
          int slot = hash & mask;

          // The loop always ends because the new table has twice the slots of the old one and only
          // as many entries.
          while (true) {
            if (ht[slot] == FREE_SLOT) {
              ht[slot] = slotVal;
              break;
            }
            slot = (slot + 1) & mask;
          }
        }
      }
    }

    /**
     * Compute the maximum order to apply to the InnerDictionary in order to have a keys array that
     * fits in a single Java array.
     *
     * <p>InnerDictionary can work with several dimensions of keys array. This method is here to get
     * the maximum order that produces only one of these array. From the maximum order and the
     * arrayLength, one can easily find the number of arrays needed to store the keys of the
     * dictionary.
     *
     * @param maxKeysLength the maximal size of all the arrays shared
     * @param pointLength the length of a point
     * @return the max order for inner dictionary
     */
    private static int calculateMaxOrder(final int maxKeysLength, final int pointLength) {
      // With a point length of zero every key takes no space, so the order depends only on
      // maxKeysLength.
      if (pointLength == 0) {
        return UnsafeUtil.getOrder(maxKeysLength);
      } else {
        final int maxKeysLengthOrder = UnsafeUtil.getOrder(maxKeysLength / pointLength);

        // if the maxKeysLengthOrder tells us that we need exactly two arrays of maximal size to
        // store all the keys we go one order less
        return maxKeysLengthOrder
            >= UnsafeUtil.getOrder(Integer.MAX_VALUE / pointLength)
            ? maxKeysLengthOrder - 1 : maxKeysLengthOrder;
      }
    }

    private static int getHash(final long htSlotVal) {
      return Bits.unpack1(htSlotVal);
    }

    private static int getAddress(final long htSlotVal) {
      return Bits.unpack2(htSlotVal);
    }

    private static long createHashTableSlotValue(final int hash, final int address) {
      return Bits.pack(hash, address);
    }

    /**
     * Resize the dictionary to the next order.
     *
     * @param parent the parent dictionary
     * @param oldDictionary the dictionary to resize
     * @return the new, bigger dictionary
     */
    protected static AInnerDictionary resize(
        final IntegerArrayDictionaryWithHash parent, final AInnerDictionary oldDictionary) {
      // Once doubling the keys array would pass maxKeysLength, growth moves to bucketed storage,
      // where old arrays are kept and only new buckets are allocated.
      if (oldDictionary.useMultiArrayInnerDictionaryForResize()) {
        return InnerDictionary2D.from(parent, oldDictionary);
      }

      if (!(oldDictionary instanceof InnerDictionary1D)) {
        throw new IllegalStateException("The old dictionary should be an InnerDictionary !");
      }
      return new InnerDictionary1D(parent, (InnerDictionary1D) oldDictionary);
    }

    protected abstract boolean useMultiArrayInnerDictionaryForResize();

    protected abstract AInnerDictionary deepCopy(IntegerArrayDictionaryWithHash parent);

    /**
     * Map a key, storing it if it is not already in the dictionary.
     *
     * @return the address of the key combined with the stored flag, and the new flag if the key
     *     has just been added
     */
    protected long mapWithFlags(final int[] key, final int hash) {
      final int mask = this.hashTable.length - 1;

      // Size is read once at the start; the new key takes that value as its address, so addresses
      // run densely from 0 to size - 1.
      final int currentSize = this.parent.size;
      int slot = hash & mask;

      long slotVal;
      while (true) {
        slotVal = this.hashTable[slot];
        if (slotVal == FREE_SLOT) {
          // The object does not exist.
          // Check if the dictionary is full.
          if (canStoreOneMoreKey()) {

            // Add the new value to the dictionary
            storeKey(key);
            this.hashTable[slot] = createHashTableSlotValue(hash, currentSize);
            // The key and its slot are written before size is bumped, so a reader that uses size
            // as a bound never sees an address whose key is not yet there.
            this.parent.size = currentSize + 1;

            // Bit 33 marks the key as just added and bit 34 marks it as stored, above the 32-bit
            // address; existing keys return only bit 34, so callers can tell a fresh insert from a
            // hit.
            return (currentSize | 0x200000000L | 0x400000000L);
          } else {
            // the dictionary is full
            return this.parent.resize(this).mapWithFlags(key, hash);
          }
        } else {
          // The slot is used
          final int recordedHash = getHash(slotVal);
          final int recordedAddr = getAddress(slotVal);

          // The stored hash is compared first to skip most full key comparisons on collisions.
          if (recordedHash == hash && equalsKey(key, recordedAddr)) {
            // The value is already in the dictionary, exit now
            return (recordedAddr | 0x400000000L);
          } else {
            // The slot is used by another value, move to the next slot
            slot = (slot + 1) & mask;
          }
        }
      }
    }

    protected abstract boolean canStoreOneMoreKey();

    protected abstract void storeKey(final int[] key);

    protected abstract boolean equalsKey(final int[] key, final int position);

    public int map(final IPointList pointList, final int pointPosition, final int hash) {
      final int mask = this.hashTable.length - 1;

      final int currentSize = this.parent.size;
      int slot = hash & mask;

      long slotVal;
      while (true) {
        slotVal = this.hashTable[slot];
        if (slotVal == FREE_SLOT) {
          // The object does not exist.
          // Check if the dictionary is full.
          if (canStoreOneMoreKey()) {

            // Add the new value to the dictionary
            storeKeyFromPointList(pointList, pointPosition);
            this.hashTable[slot] = createHashTableSlotValue(hash, currentSize);
            this.parent.size = currentSize + 1;

            // Unlike mapWithFlags, this returns the bare address with no flags.
            return currentSize;
          } else {
            // the dictionary is full
            return this.parent.resize(this).map(pointList, pointPosition, hash);
          }
        } else {
          // The slot is used
          final int recordedHash = getHash(slotVal);
          final int recordedAddr = getAddress(slotVal);

          if (recordedHash == hash &&
              equalsKeyFromPointList(pointList, pointPosition, recordedAddr)) {
            // The value is already in the dictionary, exit now
            return recordedAddr;
          } else {
            // The slot is used by another value, move to the next slot
            slot = (slot + 1) & mask;
          }
        }
      }
    }

    protected abstract void storeKeyFromPointList(final IPointList pointList, final int pointPosition);

    protected abstract boolean equalsKeyFromPointList(final IPointList pointList, final int pointPosition, final int position);

    /**
     * Return the address of a given key.
     *
     * @param key the key of which we want the address
     * @param hash the hash code of the key (to avoid computing it again)
     * @param cachedSize the size of the dictionary
     * @return the position of the key if it exists, -1 otherwise
     */
    protected int getPosition(final int[] key, final int hash, final int cachedSize) {
      final int mask = this.hashTable.length - 1;
      int slot = hash & mask;

      long slotVal;
      int recordedAddr;
      while (true) {
        slotVal = this.hashTable[slot];
        if (slotVal != FREE_SLOT) {
          // The slot is used
          recordedAddr = getAddress(slotVal);
          // The dictionary is resized when size reaches the slot count, so an address at or past
          // the size read at call time comes from a key added later and is treated as absent.
          if (recordedAddr >= cachedSize) {
            return -1;
          }
          if (getHash(slotVal) == hash && equalsKey(key, recordedAddr)) {
            // The value is already in the dictionary, exit now
            return recordedAddr;
          } else {
            // The slot is used by another value, move to the next slot
            slot = (slot + 1) & mask;
          }
        } else {
          // The slot is not used
          return -1;
        }
      }
    }

    protected abstract int readCoordinate(int pointPosition, int coordinateIndex, int pointLength);

    protected abstract void transferCoordinates(final int pointPosition, final int[] coordinates, int pointLength);

    protected abstract void transferCoordinates(final int pointPosition, final int[] filter, final int[] coordinates, int pointLength);

    protected abstract boolean equals(int position, int[] coordinates, int pointLength);

    protected abstract boolean equals(int pointPosition, int[] filter, int[] coordinates, int pointLength);

    protected abstract boolean equals(int position1, int position2, int coordinate, int pointLength);

    protected abstract boolean equals(int position1, int position2, int[] filter, int pointLength);
  }

  /**
   * Inner dictionary dealing with arrays of dimension 1 (hash table + keys).
   *
   * <p>Note: in this class, position stands for an index in the keys parameter table. If you wish to
   * get an index for the keys table, you will have to multiply this position by the number of
   * element in a single position (in this case this number is {@link
   * IntegerArrayDictionaryWithHash#pointLength} ).
   */
  static class InnerDictionary1D extends AInnerDictionary {

    // ===================== Keys =====================
    private final int[] keys;

    /**
     * Only use to initialize the dictionary.
     *
     * @param order the initial order
     * @param maxKeysLength the maximal length of the keys array
     */
    protected InnerDictionary1D(
        final IntegerArrayDictionaryWithHash parent,
        final int order, final int maxKeysLength) {
      super(parent, order, maxKeysLength);
      // At least one int is allocated, so that doubling on resize still grows when pointLength is
      // zero; 0 << 1 would stay 0.
      final int keysCapacity =  Math.max(1, parent.pointLength * (1 << this.order));
      this.keys = new int[keysCapacity];
    }

    /**
     * Create a bigger hash table based on the specified one.
     *
     * @param old the dictionary to copy and resize.
     */
    protected InnerDictionary1D(
        final IntegerArrayDictionaryWithHash parent, final InnerDictionary1D old) {
      super(parent, old);
      final int[] oldKeys = old.keys;
      // Doubling the keys matches the new order, which is one higher, so the keys array keeps room
      // for 2^order points.
      final int newKeysSize = oldKeys.length << 1;

      this.keys = Arrays.copyOf(oldKeys, newKeysSize);
    }

    protected InnerDictionary1D(
        final IntegerArrayDictionaryWithHash parent, final long[] hashTable, final int[] keys,
        final int order, final int maxKeysLength) {
      super(parent, hashTable, order, maxKeysLength);
      this.keys = keys;
    }

    @Override
    protected boolean useMultiArrayInnerDictionaryForResize() {
      // True when doubling keys would pass maxKeysLength; for example, with maxKeysLength 64, a
      // 40-int array switches to two buckets.
      return this.keys.length > (this.maxKeysLength >> 1);
    }

    @Override
    protected boolean canStoreOneMoreKey() {
      // Compares ints used, not keys, because the keys array holds pointLength ints per key.
      return this.parent.pointLength * this.parent.size < this.keys.length;
    }

    @Override
    protected void storeKey(final int[] key) {
      IntegerArrayDictionaryWithHash.storeKey(key, this.keys, this.parent.size);
    }

    @Override
    protected boolean equalsKey(final int[] key, final int position) {
      return IntegerArrayDictionaryWithHash.equalsKey(key, this.keys, position);
    }

    @Override
    protected void storeKeyFromPointList(final IPointList pointList, final int pointPosition) {
      IntegerArrayDictionaryWithHash.storeKey(pointList, pointPosition, this.keys, this.parent.size);
    }

    @Override
    protected boolean equalsKeyFromPointList(final IPointList pointList, final int pointPosition, final int position) {
      return IntegerArrayDictionaryWithHash.equalsKey(pointList, pointPosition, this.keys, position);
    }

    @Override
    protected int readCoordinate(final int pointPosition, final int coordinateIndex, final int pointLength) {
      return this.keys[(pointPosition * pointLength) + coordinateIndex];
    }

    @Override
    protected void transferCoordinates(
        final int pointPosition,
        final int[] coordinates,
        final int pointLength) {
      System.arraycopy(this.keys, pointPosition * pointLength, coordinates, 0, pointLength);
    }

    @Override
    protected void transferCoordinates(
        final int pointPosition, final int[] filter,
        final int[] coordinates,
        final int pointLength) {
      final int startIdx = pointPosition * pointLength;

      final int numFilters = filter.length;
      for (int i = 0; i < numFilters; i++) {
        coordinates[i] = this.keys[startIdx + filter[i]];
      }
    }

    @Override
    protected boolean equals(
        final int position, final int[] coordinates,
        final int pointLength) {
      return IntegerArrayDictionaryWithHash.equalsKey(coordinates, this.keys, position);
    }

    @Override
    protected boolean equals(
        final int pointPosition, final int[] filter, final int[] coordinates,
        final int pointLength) {
      final int startIdx = pointPosition * pointLength;

      final int numFilters = filter.length;
      for (int i = 0; i < numFilters; i++) {
        if (coordinates[i] != this.keys[startIdx + filter[i]]) {
          return false;
        }
      }
      return true;
    }

    @Override
    protected boolean equals(
        final int position1, final int position2,
        final int coordinate, final int pointLength) {
      return this.keys[position1 * pointLength + coordinate]
          == this.keys[position2 * pointLength + coordinate];
    }

    @Override
    protected boolean equals(
        final int position1, final int position2,
        final int[] filter, final int pointLength) {
      final int startIdx1 = position1 * pointLength;
      final int startIdx2 = position2 * pointLength;

      for (final int c : filter) {
        if (this.keys[startIdx1 + c] != this.keys[startIdx2 + c]) {
          return false;
        }
      }
      return true;
    }

    //-------------------------------------------------------------------------

    @Override
    protected InnerDictionary1D deepCopy(final IntegerArrayDictionaryWithHash parent) {
      return new InnerDictionary1D(
          parent,
          this.hashTable.clone(),
          this.keys.clone(),
          this.order, this.maxKeysLength);
    }

    //-------------------------------------------------------------------------
    //-------------------------------------------------------------------------

    @Override
    public AMemoryStatistic getMemoryStatistic(
        final IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {

      return new DictionaryStatistic.Builder()
          .withMemoryFootPrint(
              0,
              // We don't add the size of the dic here, it is already computed by the parent dic:
              AMemoryStatistic.arrayHeapFootPrint(int.class, this.keys.length)
                  + AMemoryStatistic.arrayHeapFootPrint(long.class, this.hashTable.length))
          .withCreatorClasses(getClass())
          .build();
    }
  }

  /**
   * Inner dictionary dealing with arrays of dimension 2 (hash table + multiple key array).
   *
   * <p>Extend AbstractInnerDictionary to override some methods to manage differently keys.
   *
   * <p>Note : in this class, position stands for a position in the global table of Key (so as if all
   * the keys array we have in this dictionary were flat on one array) and index stands for the index
   * in <code>this.keys</code> table to which the key belongs and the position within this key table.
   */
  static class InnerDictionary2D extends AInnerDictionary {

    // ===================== Keys =====================
    final int[][] keys;

    private final int keyCapacityPerBucket;

    /**
     * Copy the key of an old InnerDictionary (order N+1) which has just reached the maximal element
     * that an array can contain.
     */
    protected InnerDictionary2D(
        final IntegerArrayDictionaryWithHash parent,
        final InnerDictionary1D old) {
      super(parent, old);
      // At this point size equals the key capacity of the old 1D array, so each bucket holds as
      // many keys as that array; the old array is reused as bucket 0 without copying.
      this.keyCapacityPerBucket = parent.size;

      this.keys = new int[2][];
      this.keys[0] = old.keys;
      this.keys[1] = new int[this.keyCapacityPerBucket * parent.pointLength];
    }

    /**
     * Create a bigger hash table based on the specified one.
     *
     * @param old the dictionary to resize
     */
    protected InnerDictionary2D(
        final IntegerArrayDictionaryWithHash parent, final InnerDictionary2D old) {
      super(parent, old);
      this.keyCapacityPerBucket = old.keyCapacityPerBucket;
      final int numBuckets = old.keys.length;

      // Doubling the bucket count doubles key capacity, in step with the order growing by one;
      // existing buckets are shared with the old dictionary and not copied.
      this.keys = new int[2 * numBuckets][];

      for (int i = 0; i < numBuckets; i++) {
        this.keys[i] = old.keys[i];
        this.keys[numBuckets + i] = new int[this.keyCapacityPerBucket * parent.pointLength];
      }
    }

    protected InnerDictionary2D(
        final IntegerArrayDictionaryWithHash parent,
        final long[] hashTable,
        final int[][] keys,
        final int order,
        final int maxKeysLength,
        final int keyCapacityPerBucket) {
      super(parent, hashTable, order, maxKeysLength);
      this.keys = keys;
      this.keyCapacityPerBucket = keyCapacityPerBucket;
    }


    protected static InnerDictionary2D from(
        final IntegerArrayDictionaryWithHash parent, final AInnerDictionary old) {
      if (old instanceof InnerDictionary1D) {
        return new InnerDictionary2D(parent, (InnerDictionary1D) old);
      } else if (old instanceof InnerDictionary2D) {
        return new InnerDictionary2D(parent, (InnerDictionary2D) old);
      } else {
        throw new IllegalStateException(
            "The old dictionary should be an InnerDictionary or a MultiArrayInnerDictionary !");
      }
    }

    @Override
    protected boolean useMultiArrayInnerDictionaryForResize() {
      return true;
    }

    private int getBucket(final int position) {
      // Positions are global; with 1024 keys per bucket, position 2500 is bucket 2 at offset 452.
      return position / this.keyCapacityPerBucket;
    }

    private int getPositionInBucket(final int position) {
      return position % this.keyCapacityPerBucket;
    }

    @Override
    protected boolean canStoreOneMoreKey() {
      // Counted in keys, since every bucket holds keyCapacityPerBucket points.
      return this.parent.size < this.keys.length * this.keyCapacityPerBucket;
    }

    @Override
    protected void storeKey(final int[] key) {
      IntegerArrayDictionaryWithHash.storeKey(
          key,
          this.keys[getBucket(this.parent.size)],
          getPositionInBucket(this.parent.size));
    }

    @Override
    protected boolean equalsKey(final int[] key, final int position) {
      return IntegerArrayDictionaryWithHash.equalsKey(
          key, this.keys[getBucket(position)], getPositionInBucket(position));
    }

    @Override
    protected void storeKeyFromPointList(final IPointList pointList, final int pointPosition) {
      IntegerArrayDictionaryWithHash.storeKey(
          pointList, pointPosition,
          this.keys[getBucket(this.parent.size)],
          getPositionInBucket(this.parent.size));
    }

    @Override
    protected boolean equalsKeyFromPointList(final IPointList pointList, final int pointPosition, final int position) {
      return IntegerArrayDictionaryWithHash.equalsKey(
          pointList, pointPosition,
          this.keys[getBucket(position)], getPositionInBucket(position));
    }

    @Override
    protected int readCoordinate(final int pointPosition, final int coordinateIndex, final int pointLength) {
      return this.keys[getBucket(pointPosition)]
          [getPositionInBucket(pointPosition) * pointLength + coordinateIndex];
    }

    @Override
    protected void transferCoordinates(
        final int pointPosition,
        final int[] coordinates,
        final int pointLength) {
      System.arraycopy(
          this.keys[getBucket(pointPosition)],
          getPositionInBucket(pointPosition) * pointLength, coordinates, 0, pointLength);
    }

    @Override
    protected void transferCoordinates(
        final int pointPosition, final int[] filter,
        final int[] coordinates, final int pointLength) {
      final int idxArray = getBucket(pointPosition);
      final int startIdx = getPositionInBucket(pointPosition) * pointLength;

      final int numFilters = filter.length;
      for (int i = 0; i < numFilters; i++) {
        coordinates[i] = this.keys[idxArray][startIdx + filter[i]];
      }
    }

    @Override
    protected boolean equals(
        final int pointPosition,
        final int[] coordinates, final int pointLength) {
      return IntegerArrayDictionaryWithHash.equalsKey(
          coordinates, this.keys[getBucket(pointPosition)],
          getPositionInBucket(pointPosition));
    }

    @Override
    protected boolean equals(
        final int pointPosition,
        final int[] filter, final int[] coordinates, final int pointLength) {
      final int idxArray = getBucket(pointPosition);
      final int startIdx = getPositionInBucket(pointPosition) * pointLength;

      final int numFilters = filter.length;
      for (int i = 0; i < numFilters; i++) {
        if (coordinates[i] != this.keys[idxArray][startIdx + filter[i]]) {
          return false;
        }
      }

      return true;
    }

    @Override
    protected boolean equals(
        final int position1, final int position2, final int coordinate, final int pointLength) {
      final int idxArray1 = getBucket(position1);
      final int startIdx1 = getPositionInBucket(position1) * pointLength;

      final int idxArray2 = getBucket(position2);
      final int startIdx2 = getPositionInBucket(position2) * pointLength;

      return this.keys[idxArray1][startIdx1 + coordinate] ==
          this.keys[idxArray2][startIdx2 + coordinate];
    }

    @Override
    protected boolean equals(
        final int position1, final int position2, final int[] filter, final int pointLength) {
      final int idxArray1 = getBucket(position1);
      final int startIdx1 = getPositionInBucket(position1) * pointLength;

      final int idxArray2 = getBucket(position2);
      final int startIdx2 = getPositionInBucket(position2) * pointLength;

      for (final int c : filter) {
        if (this.keys[idxArray1][startIdx1 + c] != this.keys[idxArray2][startIdx2 + c]) {
          return false;
        }
      }

      return true;
    }

    //-------------------------------------------------------------------------

    @Override
    protected InnerDictionary2D deepCopy(final IntegerArrayDictionaryWithHash parent) {
      // Copy each bucket so that the copy does not share key storage with this dictionary
      final int[][] keysCopy = new int[this.keys.length][];
      for (int i = 0; i < keysCopy.length; i++) {
        // Each bucket is cloned so that the copy does not share key storage with this dictionary.
        keysCopy[i] = this.keys[i].clone();
      }
      return new InnerDictionary2D(parent,
          this.hashTable.clone(),
          keysCopy,
          this.order, this.maxKeysLength, this.keyCapacityPerBucket);
    }

    //-------------------------------------------------------------------------
    //-------------------------------------------------------------------------

    @Override
    public AMemoryStatistic getMemoryStatistic(
        final IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
      return new DictionaryStatistic.Builder()
          .withMemoryFootPrint(
              0,
              // We don't add the size of the dic here, it is already computed by the parent dic:
              AMemoryStatistic.arrayHeapFootPrint(int.class, this.keys.length * this.keys[0].length)
                  + AMemoryStatistic.arrayHeapFootPrint(long.class, this.hashTable.length))
          .withCreatorClasses(getClass())
          .build();
    }
  }

  /**
   * Storage is all on the heap, so there is nothing to release.
   */
  @Override
  public void destroy() {
    // No off heap ressources to close.
  }

  @Override
  public ATasksPerNumaNode compress(final boolean destroyOnly) {
    // Nothing to compress.
    return TasksPerNumaNode.empty();
  }

  @Override
  public boolean canReuseInput() {
    return true;
  }

  @Override
  public AMemoryStatistic getMemoryStatistic(
      final IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
    return DictionaryUtil
        .createDefaultMemoryStatistics(this)
        .withChild(
            this.dictionary.getMemoryStatistic(blockIdsCollector).setName("Underlying"))
        .build();
  }
}
