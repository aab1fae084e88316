package com.ixdaro.tech.mvcc.internal.array.impl;

import com.ixdaro.tech.bitmap.internal.impl.ChunkedBitmap;
import com.ixdaro.tech.chunks.internal.IChunkInteger;
import com.ixdaro.tech.chunks.internal.impl.Chunks;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import gnu.trove.map.TIntIntMap;

/**
 * Integer array storing a list of integers.
 *
 */
public class IntegerArray extends AIntegerArray {

  /**
   * The initial capacity of a new array.
   */
  protected static final int DEFAULT_INITIAL_CAPACITY = 16;

  /**
   * The values holder.
   */
  protected IChunkInteger values;
  /**
   * Whether this {@link IntegerArray} holds only transient data (which can
   * reside in volatile memory when necessary)
   */
  protected final boolean isTransient;

  /**
   * Creates an empty array with a default capacity.
   * Null is represented by Integer.MAX_VALUE
   * @param isTransient whether this {@link IntegerArray} holds only transient data (which can
   *          reside in volatile memory when necessary)
   */
  public IntegerArray(boolean isTransient) {
    this(DEFAULT_INITIAL_CAPACITY, isTransient);
  }

  /**
   * Creates an empty array with the given initial capacity, and default null value Integer.MAX_VALUE.
   * @param initialCapacity capacity of the array
   * @param isTransient whether this {@link IntegerArray} holds only transient data (which can
   *          reside in volatile memory when necessary)
   */
  public IntegerArray(int initialCapacity, boolean isTransient) {
    this(initialCapacity, Integer.MAX_VALUE, isTransient);
  }

  /**
   * Creates an empty array with the given initial capacity.
   *
   * @param capacity the capacity of the array
   * @param emptyValue the null value
   * @param isTransient whether this {@link IntegerArray} holds only transient data (which can
   *          reside in volatile memory when necessary)
   */
  public IntegerArray(int capacity, int emptyValue, boolean isTransient) {
    super(emptyValue);
    this.isTransient = isTransient;
    // A capacity of zero or less is raised to 1; otherwise doubling in ensureCapacity would never
    // grow from 0.
    final int realCapacity = Math.max(capacity, 1); // can't have values.capacity == 0
    // impl : -1 IDs represents NULL value, but is overridden by null value
    this.values = Chunks.allocator(isTransient).allocateChunkInteger(realCapacity, -1);
    // All cells are overwritten with emptyValue, so the allocator's -1 default is never visible.
    fill(0, realCapacity, emptyValue);
  }

  @Override
  public IntegerArray rebuild(ChunkedBitmap selectedRows, int oldSize,
                                                  int newSize, TIntIntMap mapping) {
    // Presized to newSize so the transfer does not have to grow the array step by step.
    final IntegerArray newArray = new IntegerArray(newSize, this.emptyValue, this.isTransient);
    transferTo(newArray, selectedRows, oldSize, mapping);
    return newArray;
  }

  @Override
  protected void quickSet(final int index, final int value) {
    if (index < 0) {
      throw new IllegalArgumentException("Index cannot be negative: " + index);
    }
    ensureCapacity(index + 1);
    this.values.writeInt(index, value);
  }

  @Override
  protected void fill(final int from, final int to, final int value) {
    assert to <= getCapacity() : to;

    final IChunkInteger values = this.values;
    for (int i = from; i < to; i++) {
      values.writeInt(i, value);
    }
  }

  /**
   * Output the values at given keys if they are under the given limit
   * or else act as if these keys were not previously set.
   * {@inheritDoc}
   */
  @Override
  public void transferValuesInLimits(final int[] keys, final int[] valuesBuffer, final int numKeys,
                                     final int limit) {
    // Non-transient data needs a fence before reads; transient data skips it.
    ActiveCollector.needsFencing(!this.isTransient);

    final IChunkInteger values$ = this.values;
    for (int i = 0; i < numKeys; i++) {
      final int key = keys[i];
      // Keys outside [0, limit) read as emptyValue, as if never set.
      if (key >= 0 && key < limit) {
        valuesBuffer[i] = values$.readInt(key);
      } else {
        valuesBuffer[i] = this.emptyValue;
      }
    }
  }

  @Override
  public int readInLimits(final int key,
                          final int limit) {
    ActiveCollector.needsFencing(!this.isTransient);
    final IChunkInteger values$ = this.values;
    if (key >= 0 && key < limit) {
      return values$.readInt(key);
    } else {
      return this.emptyValue;
    }
  }

  @Override
  protected int getCapacity() {
    return this.values.capacity();
  }

  @Override
  protected int ensureCapacity(final int capacity) {
    final IChunkInteger previousValues = this.values;
    int length = previousValues.capacity();
    if (capacity > length) {
      while (capacity > length) {
        // Capacity doubles until it covers the request, e.g. 16 with a request of 40 gives 32 then
        // 64.
        length <<= 1;
        // Limit the maximum size of the table to avoid overflow
        if (length < 0) {
          throw new IxdaRoRuntimeException(
            "Cannot ensure the capacity of " + this +
              ". The maximum size allowed is " + (length >>> 1));
        }
      }
      // A fresh chunk is allocated and copied because a single chunk cannot grow in place.
      final IChunkInteger newValues = Chunks.allocator(this.isTransient).allocateChunkInteger(length, -1);
      int prevCapacity = previousValues.capacity();
      for (int i = 0; i < prevCapacity; i++) {
        newValues.writeInt(i, previousValues.readInt(i));
      }
      // Cells past the old capacity get emptyValue, since the allocator default is -1.
      for (int i = previousValues.capacity(); i < length; i++) {
        newValues.writeInt(i, this.emptyValue);
      }
      // The new chunk is published before the old one is handed to the collector, so readers see
      // either a full old or a full new chunk.
      this.values = newValues;

      // The old chunk is not freed at once; the collector runs its destroyer later so concurrent
      // readers of previousValues stay valid.
      ActiveCollector.INSTANCE.register(previousValues.destroy());
    }
    return length;
  }

  @Override
  public boolean isEmptyValue(final int key) {
    ActiveCollector.needsFencing(!this.isTransient);
    // Unlike readInLimits, no bounds check: key must be within capacity.
    return this.values.readInt(key) == this.emptyValue;
  }

  @Override
  public Runnable destroy() {
    return this.values.destroy();
  }

  @Override
  public boolean isTransient() {
    return this.isTransient;
  }

  @Override
  public AIntegerArray spawnEmpty() {
    // Spawned arrays start at the default capacity of 16 whatever this array's current capacity
    // is.
    return new IntegerArray(DEFAULT_INITIAL_CAPACITY,  this.emptyValue, this.isTransient);
  }

  @Override
  protected AMemoryStatistic getBaseMemoryStatistic(
          final IntegerArrayVersion version,
          final IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
    return new DefaultMemoryStatistic.Builder()
            .withChild(this.values.getMemoryStatistic(blockIdsCollector))
            .withAttribute("length", new int[]{this.size, this.largestSize})
            .withAttribute("transient", this.isTransient)
            .withCreatorClasses(this.getClass())
            .build();
  }
}
