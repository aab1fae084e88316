package com.ixdaro.tech.mvcc.internal.array.impl;

import com.ixdaro.tech.bitmap.internal.impl.ChunkedBitmap;
import com.ixdaro.tech.chunks.internal.column.impl.ColumnLong;
import com.ixdaro.tech.chunks.internal.memory.IDiscardableChunkComponent;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import gnu.trove.map.TIntIntMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Long array storing a list of longs.
 *
 */
public class ChunkedLongArray extends ALongArray implements IDiscardableChunkComponent {

  /**
   * The chunked long column holding array values.
   */
  protected final ColumnLong values;

  /**
   * Create an empty array with the given chunk size.
   * Null value is Long.MAX_VALUE.
   * @param chunkSize size of a chunk
   * @param isTransient whether this {@link ChunkedLongArray} holds only transient data (which can
   *          reside in volatile memory when necessary)
   */
  public ChunkedLongArray(int chunkSize, boolean isTransient) {
    this(chunkSize, Long.MAX_VALUE, isTransient);
  }

  /**
   * Create an empty array with the given chunk size.
   *
   * @param chunkSize size of a chunk
   * @param emptyValue value that represents an empty cell.
   * @param isTransient whether this {@link ChunkedLongArray} holds only transient data (which can
   *          reside in volatile memory when necessary)
   */
  public ChunkedLongArray(int chunkSize, long emptyValue, boolean isTransient) {
    // A chunk size of zero or less is raised to 1 so the column always has at least one cell to
    // fill.
    super(emptyValue);
    // can't have values.capacity == 0
    this.values =
        new ColumnLong(Math.max(chunkSize, 1), -1L, isTransient);
    // Every cell of the initial chunk must hold emptyValue, since the column is created with -1L
    // as its own default and -1L may be a real value.
    fill(0, this.values.getCapacity(), emptyValue);
  }

  @Override
  public ChunkedLongArray rebuild(
      ChunkedBitmap selectedRows,
      int oldSize,
      int newSize,
      TIntIntMap mapping) {
    // The new array keeps this array's chunk size, empty value and transient flag; newSize is not
    // used to presize it, because the column grows by chunks on demand.
    final ChunkedLongArray newArray =
        new ChunkedLongArray(this.values.getChunkSize(), this.emptyValue, isTransient());
    transferTo(newArray, selectedRows, oldSize, mapping);
    return newArray;
  }

  @Override
  protected void quickSet(final int index, final long value) {
    if (index < 0) {
      throw new IllegalArgumentException("Index cannot be negative: " + index);
    }
    // Growing before the write lets callers set any non-negative index; cells between the old
    // capacity and index are filled with emptyValue by ensureCapacity.
    ensureCapacity(index + 1);
    this.values.writeLong(index, value);
  }

  @Override
  protected void fill(final int from, final int to, final long value) {
    assert to <= getCapacity() : to;
    for (int i = from; i < to; i++) {
      this.values.writeLong(i, value);
    }
  }

  @Override
  public void transferValuesInLimits(final int[] keys, final long[] valuesBuffer, final int numKeys,
      final int limit) {
    this.values.transferValuesInLimits(keys, valuesBuffer, numKeys, limit, this.emptyValue);
  }

  @Override
  public long readInLimits(final int key, final int limit) {
    // Keys outside [0, limit) are reported as emptyValue without touching the column, so negative
    // keys never reach readLong.
    if (key >= 0 && key < limit) {
      return this.values.readLong(key);
    } else {
      return this.emptyValue;
    }
  }

  @Override
  protected int getCapacity() {
    return this.values.getCapacity();
  }

  @Override
  protected int ensureCapacity(int capacity) {
    final int previousCapacity = getCapacity();
    final int newCapacity = this.values.ensureCapacity(capacity);
    if (previousCapacity < newCapacity) {
      // Only the newly added cells are filled, so cells already written keep their values; the
      // column itself would leave them at -1L.
      fill(previousCapacity, newCapacity, this.emptyValue);
    }
    return newCapacity;
  }

  @Override
  public boolean isEmptyValue(final int key) {
    // A key in a discarded chunk counts as empty
    final int chunkId = this.values.chunkId(key);
    // A discarded chunk no longer holds readable values, so the check must come before readLong.
    if (isChunkDiscarded(chunkId)) {
      return true;
    }
    return this.values.readLong(key) == this.emptyValue;
  }

  @Override
  public Runnable destroy() {
    final List<Runnable> destroyers = new ArrayList<>();
    // Each chunk's release is deferred: the returned Runnable merges all per-chunk destroyers so
    // the caller decides when memory is freed.
    for (int chunkId = 0; chunkId < values.getChunkCount(); ++chunkId) {
      destroyers.add(discardChunk(chunkId));
    }
    return ActiveCollector.merge(destroyers);
  }

  @Override
  public boolean isTransient() {
    return values.isTransient();
  }

  @Override
  public ALongArray spawnEmpty() {
    return new ChunkedLongArray(this.values.getChunkSize(), this.emptyValue, isTransient());
  }

  @Override
  public Runnable discardChunk(final int chunkId) {
    return values.discardChunk(chunkId);
  }

  @Override
  public boolean isChunkDiscarded(final int chunkId) {
    return values.isChunkDiscarded(chunkId);
  }

  @Override
  protected AMemoryStatistic getBaseMemoryStatistic(
      final LongArrayVersion version,
      final IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
    // A null version gives -1 as the limit passed to the column's statistic.
    final int versionSize = null != version ? version.size : -1;
    return new DefaultMemoryStatistic.Builder()
        .withChild(this.values.getMemoryStatisticWithLimit(0, versionSize, blockIdsCollector))
        .withAttribute("length", new int[] { this.size, this.largestSize })
        .withAttribute("transient", this.isTransient())
        .withCreatorClasses(this.getClass())
        .build();
  }
}
