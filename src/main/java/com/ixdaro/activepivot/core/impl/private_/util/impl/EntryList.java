package com.ixdaro.activepivot.core.impl.private_.util.impl;

import com.ixdaro.tech.core.internal.util.UnsafeUtil;

import java.util.Arrays;

/**
 * A dynamically growing list of key-value pairs.
 *
 * @implNote This list is without duplication controls.
 */
public class EntryList<K, V> {

  /** Default capacity of a new empty list */
  public static final int DEFAULT_CAPACITY = 2;

  /** Actual size of the list */
  protected int size;

  /** Keys table */
  protected K[] keys;

  /** Values table */
  protected V[] vals;

  /**
   * Creates an empty list.
   */
  public EntryList() {
    this(DEFAULT_CAPACITY);
  }

  /**
   * Creates an empty list.
   *
   * @param initialCapacity the initial capacity of the list
   */
  @SuppressWarnings("unchecked")
  public EntryList(int initialCapacity) {
    // The capacity is rounded to a power of two through UnsafeUtil.getOrder, so the arrays always
    // have a power-of-two length, two or more for the default.
    final int targetCapacity = 1 << UnsafeUtil.getOrder(initialCapacity);
    // Generic arrays cannot be created directly, so Object arrays are cast; callers must never
    // expose them as a concrete K[] or V[].
    keys = (K[]) new Object[targetCapacity];
    vals = (V[]) new Object[targetCapacity];
  }

  /**
   * Creates a list with a single element.
   *
   * @param key the key of the initial entry
   * @param value the value of the initial entry
   */
  public EntryList(K key, V value) {
    this(DEFAULT_CAPACITY);
    add(key, value);
  }

  /**
   * Creates a list from an existing one.
   *
   * @param that the list to copy into the created object
   */
  public EntryList(EntryList<K, V> that) {
    // The copy is sized to the source's size, not to its capacity, so an empty source gives the
    // smallest capacity getOrder allows.
    this(that.size);
    addAll(that);
  }

  /**
   * Expands the list if its capacity does not suffice for storing an approximate size.
   *
   * @param targetSize the minimum capacity we want the list to support
   */
  protected void expand(int targetSize) {
    // The target is rounded up to a power of two, so growth doubles: with 4 slots full, adding one
    // asks for 5 and gives 8.
    final int targetCapacity = 1 << UnsafeUtil.getOrder(targetSize);
    // The list never shrinks; a smaller target leaves both arrays as they are.
    if (targetCapacity > keys.length) {
      keys = Arrays.copyOf(keys, targetCapacity);
      vals = Arrays.copyOf(vals, targetCapacity);
    }
  }

  /** Ensures that there is enough space to add one entry */
  protected void ensureSpace() {
    final int currentSize = size;
    // Growth happens only when the arrays are exactly full, which is enough because add fills
    // slots one at a time.
    if (currentSize == keys.length) {
      expand(currentSize + 1);
    }
  }

  /**
   * Sets an element at an arbitrary position. If necessary, the list is expanded to ensure
   * enough capacity, and its new size becomes {@code index+1}.
   * <p>
   * There is no restriction on an {@code index}, i.e. if {@code index> size} then the gap
   * between indices {@code size} and {@code index} is NOT automatically filled.
   *
   * @param index the index where to set the entry
   * @param key the key of the entry to set
   * @param value the value of the entry to set
   */
  public void set(int index, K key, V value) {
    // Writing past the end grows the list and moves size to index + 1; slots between the old size
    // and index stay null, or hold whatever they held before.
    if (index >= size) {
      expand(index + 1);
      size = index + 1;
    }
    keys[index] = key;
    vals[index] = value;
  }

  /**
   * Adds an entry at the end of the list.
   *
   * @param key the key of the entry to add
   * @param value the value of the entry to add
   */
  public void add(K key, V value) {
    // Space must be ensured before the write, or the write at index size would overflow a full
    // array.
    ensureSpace();
    final int currentSize = size;
    keys[currentSize] = key;
    vals[currentSize] = value;
    size = currentSize + 1;
  }

  /**
   * Adds all entries of another list, at the end of the current one.
   *
   * @param that the list of entries to add
   */
  public void addAll(EntryList<K, V> that) {
    // The sum is not checked for int overflow, so two very large lists could give a negative
    // target size.
    final int currentSize = this.size, targetSize = currentSize + that.size;
    // Both arrays are grown once, up front, so the copy loop never has to check capacity.
    expand(targetSize);
    // that.size is read before the loop, so adding a list to itself copies only the entries it
    // held at the start.
    final int numOthers = that.size;
    for (int i = 0; i < numOthers; i++) {
      keys[currentSize + i] = that.keys[i];
      vals[currentSize + i] = that.vals[i];
    }
    size = targetSize;
  }

  /**
   * Returns the key of an entry, without checking its index.
   *
   * @param index the index at which to read a key
   *
   * @return the key of the entry
   */
  public K getKeyQuick(int index) {
    // No bounds check against size: an index between size and capacity returns a stale or null key
    // rather than failing.
    return keys[index];
  }

  /**
   * Returns the value of an entry, without checking its index.
   *
   * @param index the index at which to read a value
   *
   * @return the value of the entry
   */
  public V getValueQuick(int index) {
    // Reading by index has the same unchecked behaviour as getKeyQuick.
    return vals[index];
  }

  /**
   * @return the size of the list
   */
  public int size() {
    return size;
  }

}
