package com.ixdaro.tech.dictionaries.avinternal;

import com.ixdaro.tech.chunks.internal.pool.impl.ATasksPerNumaNode;
import com.ixdaro.tech.chunks.internal.pool.impl.TasksPerNumaNode;
import com.ixdaro.tech.core.api.cell.ICellWriter;
import com.ixdaro.tech.core.api.cell.IReadableCell;
import com.ixdaro.tech.core.internal.util.UnsafeUtil;
import com.ixdaro.tech.dictionaries.private_.impl.AbstractDictionary;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

/**
 * Generic dictionary class that allows to map object to ints, and read objects using ints.
 *
 * @param <K> The type of objects to be stored.
 */
public class Dictionary<K> extends AbstractDictionary<K> {

  private static final long serialVersionUID = 60100L;
  /**
   * Field offsets let expandKeys publish new arrays with ordered stores; renaming "keys" or
   * "hashes" breaks this lookup at class load.
   */
  static final long KEYS_OFFSET = UnsafeUtil.getFieldOffset(Dictionary.class, "keys");
  static final long HASHES_OFFSET = UnsafeUtil.getFieldOffset(Dictionary.class, "hashes");

  /** Array that associates a key to each position. */
  protected K[] keys;

  /** Array that stores the hashes for each stored object. */
  protected int[] hashes;

  /**
   * Constructor for a dictionary, with a default capacity.
   */
  public Dictionary() {
    this(DEFAULT_INITIAL_CAPACITY);
  }

  /**
   * Constructor for a dictionary.
   *
   * @param initialCapacity Initial capacity wanted.
   * @throws IllegalArgumentException If the capacity is invalid.
   */
  public Dictionary(final long initialCapacity) throws IllegalArgumentException {
    super(initialCapacity, false);
    // The order is set by the superclass; 1 << order would overflow int at order 31, so the
    // capacity is clipped, e.g. order 4 gives 16 slots.
    final int capacity = (int) Math.min(1L << this.order, Integer.MAX_VALUE);
    this.keys = (K[]) new Object[capacity];
    this.hashes = new int[capacity];
  }

  @Override
  public synchronized void clear() {
    // Runs under the instance lock so a concurrent synchronized clear cannot interleave with the
    // key reset.
    super.clear();
    // Nulls the keys so cleared entries no longer hold object references; hashes are left as they
    // are.
    Arrays.fill(this.keys, null);
  }

  @Override
  public K read(final int position) {
    // No bounds check against size(); a position past size but within capacity returns null.
    return this.keys[position];
  }

  @Override
  public void copyInto(int position, ICellWriter cell) {
    cell.write(read(position));
  }

  @Override
  public int mapFromCell(final IReadableCell cell) {
    final K value = (K) cell.read();
    return map(value);
  }

  @Override
  protected void expandKeys(final int targetCapacity) {
    // Grows only; a target at or below the current length leaves arrays and order unchanged.
    int currentOrder = this.order;
    int capacity = this.keys.length;
    if (capacity < targetCapacity) {
      while (capacity < targetCapacity) {
        // Each doubling adds one to the order, e.g. 16 to a target of 40 goes 32, 64 and the order
        // rises by 2.
        ++currentOrder;
        // clip at Integer.MAX_VALUE to avoid overflow when order=31
        capacity = (int) Math.min((long) capacity << 1, Integer.MAX_VALUE);
      }
      // use putOrderedObject to allow concurrent reads
      final K[] newKeys = Arrays.copyOf(this.keys, capacity);
      // Ordered stores publish the fully copied array to readers that hold no lock, so they never
      // see a partial copy.
      UNSAFE.putOrderedObject(this, KEYS_OFFSET, newKeys);
      final int[] newHashes = Arrays.copyOf(this.hashes, capacity);
      // Keys are published before hashes, so a reader can briefly see new keys with the older
      // hashes array.
      UNSAFE.putOrderedObject(this, HASHES_OFFSET, newHashes);
      this.order = currentOrder;
    }
  }

  @Override
  public int keyCapacity() {
    return this.keys.length;
  }

  @Override
  protected boolean equals(final K key, final int address) {
    final K storedKey = this.keys[address];
    // The identity check covers the same instance cheaply; a null stored key with a different key
    // throws NullPointerException.
    return key == storedKey || storedKey.equals(key);
  }

  @Override
  protected void storeKey(final int address, final K key, final int hash) {
    this.keys[address] = key;
    this.hashes[address] = hash;
  }

  @Override
  public int readHashCode(int position) {
    return hashes[position];
  }

  @Override
  public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
    super.readExternal(in);
    final K[] inputKeys = (K[]) in.readObject();
    // Keys are re-mapped in array order, so each one gets back its original position as long as
    // the dictionary starts empty.
    for (final K key : inputKeys) {
      // The first null marks the unused tail of the serialized array; nothing after it is mapped.
      if (key == null) {
        // There is no null value in the dictionary
        break;
      }
      map(key);
    }
  }

  @Override
  public void writeExternal(final ObjectOutput out) throws IOException {
    super.writeExternal(out);
    // The whole backing array, unused slots included, is written; readExternal relies on the
    // trailing nulls.
    out.writeObject(this.keys);
  }

  @Override
  public void destroy() {
    // Nothing to do here
  }

  @Override
  public ATasksPerNumaNode compress(boolean destroyOnly) {
    // No compression at this stage
    return TasksPerNumaNode.empty();
  }

  @Override
  public AMemoryStatistic getMemoryStatistic(
      IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
    return super.getMemoryStatistic(blockIdsCollector)
        .append(
            new DefaultMemoryStatistic.Builder()
                .withCreatorClasses(getClass())
                .withName("Keys")
                .withAttribute("length", size())
                .withMemoryFootPrint(
                    0L, /* off-heap */ AMemoryStatistic.arrayHeapFootPrint(int.class, this.keys.length))
                .build());
  }
}
