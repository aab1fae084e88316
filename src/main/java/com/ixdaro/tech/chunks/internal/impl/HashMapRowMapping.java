package com.ixdaro.tech.chunks.internal.impl;

import com.ixdaro.tech.chunks.internal.IRowMapping;
import com.ixdaro.tech.chunks.internal.memory.DiscardedDataException;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import gnu.trove.map.hash.TIntIntHashMap;

/**
 * {@link IRowMapping} implementation backed by a {@link TIntIntHashMap}.
 *
 * <p>This allows a constant insertion and query time, regardless of the size of the structure.
 *
 * @see IRowMapping.IWritableRowMapping
 */
public class HashMapRowMapping implements IRowMapping.IWritableRowMapping {

  /** Fixed load factor. */
  private static final float LOAD_FACTOR = 0.5f;

  /** Memory cost per entry. */
  private static final int BYTES_PER_ENTRY = Long.BYTES + Byte.BYTES;

  /** The underlying map data structure. */
  protected final TIntIntHashMap delegate;

  /** The maximum index of the {@link IRowMapping}'s key. */
  protected final int size;

  /**
   * Creates a minimal implementation of a bijective {@link IRowMapping} using a Map.
   *
   * @param capacity The expected capacity of the Map delegate
   * @param size The maximum index of the {@link IRowMapping}'s key
   */
  public HashMapRowMapping(final int capacity, final int size) {
    // -1 is used both as no-entry key and as no-entry value, so get returns -1 for a missing row.
    this.delegate = new TIntIntHashMap(capacity, LOAD_FACTOR, -1, -1);
    this.size = size;
  }

  /**
   * Estimates the size of an {@link IRowMapping} where rows can be addressed from 0 to sizeOf.
   */
  public static long estimateSize(final int mappedRows) {
    // Returns bits. With 100 rows: 100 * 9 = 900, divided by 0.5 gives 1800 bytes, times 8 gives
    // 14400.0, then cast to long. The int product 100 * 9 can overflow before the float division
    // for very large inputs.
    return (long) (mappedRows * BYTES_PER_ENTRY / LOAD_FACTOR * Byte.SIZE);
  }

  @Override
  public int get(final int row) {
    assert row < this.size : capacityExceededMessage(row);

    final int value = this.delegate.get(row);

    // A missing row reads as -1 and is reported as discarded data, the same rule as
    // ColumnIntegerRowMapping.
    if (value == -1) {
      throw new DiscardedDataException();
    }

    return value;
  }

  @Override
  public int getOrDefault(final int row, final int defaultValue) {
    assert row < this.size : capacityExceededMessage(row);

    final int value = this.delegate.get(row);

    if (value == -1) {
      return defaultValue;
    }

    return value;
  }

  @Override
  public int size() {
    return this.size;
  }

  @Override
  public Runnable destroy() {
    return destroyer(this);
  }

  /**
   * Takes the map reference now, so the returned Runnable clears that map whenever it is run.
   */
  static Runnable destroyer(final HashMapRowMapping cm) {
    final TIntIntHashMap delegate = cm.delegate;
    return delegate::clear;
  }

  @Override
  public AMemoryStatistic getMemoryStatistic(
      final IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
    return new DefaultMemoryStatistic.Builder()
        .withName("RowMapping")
        .withMemoryFootPrint(0L, this.delegate.capacity() * (long) BYTES_PER_ENTRY)
        .withCreatorClasses(getClass())
        .build();
  }

  @Override
  public void map(final int fromRow, final int toRow) {
    assert fromRow < this.size : capacityExceededMessage(fromRow);

    // Only checked when assertions are on; without them put overwrites an existing mapping.
    assert this.delegate.get(fromRow) == -1
        : "A duplicated key (row: " + fromRow + ") is not allowed";

    this.delegate.put(fromRow, toRow);
  }

  private String capacityExceededMessage(final int row) {
    return "Mapping maximum capacity exceeded (row: " + row + " >= " + this.size + ")";
  }
}
