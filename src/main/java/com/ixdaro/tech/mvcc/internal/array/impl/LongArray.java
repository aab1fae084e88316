/*
 * Holds the base values of a multi-version long array in an IChunkLong whose capacity grows by
 * doubling, and every cell never written holds the array's empty value. Reads take a
 * caller-supplied limit and return the empty value for any index outside it, fencing through
 * ActiveCollector unless the array is transient. When the array grows, the values move into a
 * larger chunk and the old chunk's release is registered with ActiveCollector instead of being run
 * at once. Rebuilding allocates a new array of the target size and lets transferTo copy the
 * selected rows through the index mapping.
 */
package com.ixdaro.tech.mvcc.internal.array.impl;

import com.ixdaro.tech.bitmap.internal.impl.ChunkedBitmap;
import com.ixdaro.tech.chunks.internal.IChunkLong;
import com.ixdaro.tech.chunks.internal.impl.Chunks;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import gnu.trove.map.TIntIntMap;

/**
 * {@link ALongArray} implementation using a {@link IChunkLong}.
 */
public class LongArray extends ALongArray {

  /**
   * Initial size of the base array.
   */
  protected static final int DEFAULT_INITIAL_CAPACITY = 16;

  /**
   * The array used as base to contain all values.
   */
  protected IChunkLong values;

  /**
   * If it's a transient array.
   */
  protected final boolean isTransient;

  /**
   * Constructor.
   *
   * @param isTransient if it's a transient array
   */
  public LongArray(final boolean isTransient) {
    this(DEFAULT_INITIAL_CAPACITY, isTransient);
  }

  /**
   * Constructor with an initial capacity.
   *
   * @param isTransient if it's a transient array
   * @param initialCapacity the initial capacity of the array
   */
  public LongArray(final int initialCapacity, final boolean isTransient) {
    // Long.MAX_VALUE serves as the empty value when none is given.
    this(initialCapacity, Long.MAX_VALUE, isTransient);
  }

  /**
   * Basic constructor.
   *
   * @param initialCapacity the initial capacity of the array
   * @param emptyValue the empty value of the array
   * @param isTransient if it's a transient array
   */
  public LongArray(
      final int initialCapacity,
      final long emptyValue,
      final boolean isTransient) {
    super(emptyValue);
    this.isTransient = isTransient;
    // A capacity of at least 1 is needed because ensureCapacity grows by shifting left, and 0
    // shifted stays 0, so its loop would never end.
    final int capacity = Math.max(initialCapacity, 1);
    this.values = Chunks.allocator(isTransient).allocateChunkLong(capacity, -1L);
    // Allocation gives no empty-valued cells, so every cell is set to the empty value here and
    // unwritten cells read as empty.
    fill(0, capacity, emptyValue);
  }

  @Override
  public LongArray rebuild(
      final ChunkedBitmap selectedRows,
      final int oldSize,
      final int newSize,
      final TIntIntMap mapping) {
    final LongArray newArray =
        new LongArray(newSize, this.emptyValue, this.isTransient);
    transferTo(newArray, selectedRows, oldSize, mapping);
    return newArray;
  }

  @Override
  protected void quickSet(final int index, final long value) {
    // A negative index would make index + 1 at most 0, so ensureCapacity would not grow and the
    // write would fall outside the chunk.
    if (index < 0) {
      throw new IllegalArgumentException("Index cannot be negative: " + index);
    }
    // For example, with capacity 16 and index 40, ensureCapacity(41) grows the chunk to 64 before
    // the write.
    ensureCapacity(index + 1);
    this.values.writeLong(index, value);
  }

  @Override
  protected void fill(final int from, final int to, final long value) {
    // Callers must grow the capacity first, because fill never does.
    assert to <= getCapacity() : to;
    final IChunkLong values = this.values;
    for (int i = from; i < to; ++i) {
      values.writeLong(i, value);
    }
  }

  @Override
  public void transferValuesInLimits(final int[] indexes, final long[] values, final int nbIndexes, final int max) {
    ActiveCollector.needsFencing(!this.isTransient);
    final IChunkLong array = this.values;
    for (int i = 0; i < nbIndexes; ++i) {
      final int index = indexes[i];
      // The limit max acts as the visible size: cells at or beyond it can still hold stale values
      // but read as empty.
      if (index >= 0 && index < max) {
        values[i] = array.readLong(index);
      } else {
        values[i] = this.emptyValue;
      }
    }
  }

  @Override
  public long readInLimits(final int index, final int max) {
    ActiveCollector.needsFencing(!this.isTransient);
    final IChunkLong values = this.values;
    if (index >= 0 && index < max) {
      return values.readLong(index);
    }
    return this.emptyValue;
  }

  @Override
  protected int getCapacity() {
    return this.values.capacity();
  }

  @Override
  protected int ensureCapacity(final int minCapacity) {
    final IChunkLong previousValues = this.values;
    int currentCapacity = previousValues.capacity();

    if (minCapacity > currentCapacity) {
      // For example, capacity 16 and minCapacity 100 give 32, then 64, then 128; a shift past 2^30
      // turns negative, and the message then reports the last positive capacity.
      while (minCapacity > currentCapacity) {
        currentCapacity <<= 1;
        if (currentCapacity < 0) {
          throw new IxdaRoRuntimeException(
              "Cannot ensure the capacity of "
                  + this
                  + ". The maximum size allowed is "
                  + (currentCapacity >>> 1));
        }
      }

      // Reallocate an array with a larger size
      final IChunkLong newValues = Chunks.allocator(this.isTransient).allocateChunkLong(currentCapacity, -1L);

      // Clone all items that were previously stored
      final int prevCapacity = previousValues.capacity();
      // Every old cell is copied, and only the cells added by growth are then set to the empty
      // value.
      for (int i = 0; i < prevCapacity; ++i) {
        newValues.writeLong(i, previousValues.readLong(i));
      }

      // Set the right value to all newly allocated cells
      for (int i = previousValues.capacity(); i < currentCapacity; ++i) {
        newValues.writeLong(i, this.emptyValue);
      }

      this.values = newValues;

      // destroy() returns the release as a Runnable, which is handed to ActiveCollector rather
      // than run now.
      ActiveCollector.INSTANCE.register(previousValues.destroy());

    }

    // Returns the capacity after any growth, or the unchanged capacity.
    return currentCapacity;
  }

  @Override
  public boolean isEmptyValue(int key) {
    ActiveCollector.needsFencing(!this.isTransient);
    // No bounds check here: the key must be below the current capacity.
    return this.values.readLong(key) == this.emptyValue;
  }

  @Override
  public Runnable destroy() {
    // The release runnable is returned to the caller, not run.
    return this.values.destroy();
  }

  @Override
  public boolean isTransient() {
    return this.isTransient;
  }

  @Override
  public ALongArray spawnEmpty() {
    // The new array keeps the empty value and transient flag but starts at the default capacity.
    return new LongArray(DEFAULT_INITIAL_CAPACITY, this.emptyValue, this.isTransient);
  }

  @Override
  protected AMemoryStatistic getBaseMemoryStatistic(LongArrayVersion version,
      IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
    // The length attribute reports both size and largestSize.
    return new DefaultMemoryStatistic.Builder()
        .withChild(this.values.getMemoryStatistic(blockIdsCollector))
        .withAttribute("length", new int[]{this.size, this.largestSize})
        .withAttribute("transient", this.isTransient)
        .withCreatorClasses(getClass())
        .build();
  }
}
