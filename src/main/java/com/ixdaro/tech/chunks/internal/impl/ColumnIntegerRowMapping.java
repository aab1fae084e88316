package com.ixdaro.tech.chunks.internal.impl;

import com.ixdaro.tech.chunks.internal.IChunkInteger;
import com.ixdaro.tech.chunks.internal.IRowMapping;
import com.ixdaro.tech.chunks.internal.memory.DiscardedDataException;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

/**
 * Simple class to allocate a {@link IRowMapping} as a new {@link IChunkInteger}.
 *
 * @see IChunkInteger
 * @see IRowMapping.IWritableRowMapping
 */
public class ColumnIntegerRowMapping implements IRowMapping.IWritableRowMapping {

  /** The maximum index of the row mapping. */
  protected final int size;

  /** Chunk delegate */
  protected final IChunkInteger delegate;

  /**
   * Creates a minimal implementation of a bijective {@link IRowMapping} using a chunk.
   *
   * @param size The maximum index of the {@link IRowMapping}s key
   */
  public ColumnIntegerRowMapping(final int size) {
    // Every row starts at -1, which marks it as unmapped.
    this.delegate = Chunks.allocator().allocateChunkInteger(size, -1);
    this.size = size;
  }

  /**
   * Estimates the size of an {@link IRowMapping} where rows can be addressed from 0 to sizeOf.
   */
  public static long estimateSize(final int rows) {
    // Returns bits, not bytes: 4 bytes times 8 gives 32 per row, so 1000 rows gives 32000.
    final long bytesPerEntry = Integer.BYTES;
    return rows * bytesPerEntry * Byte.SIZE;
  }

  @Override
  public int get(final int row) {
    assert row < this.size : capacityExceededMessage(row);

    final int value = this.delegate.readInt(row);

    // -1 is the unmapped marker, so a real target of -1 cannot be stored or told apart from a
    // missing row.
    if (value == -1) {
      throw new DiscardedDataException();
    }
    return value;
  }

  @Override
  public int getOrDefault(final int row, final int defaultValue) {
    assert row < this.size : capacityExceededMessage(row);

    final int value = this.delegate.readInt(row);
    return value == -1 ? defaultValue : value;
  }

  @Override
  public int size() {
    return this.size;
  }

  @Override
  public Runnable destroy() {
    return this.delegate.destroy();
  }

  @Override
  public AMemoryStatistic getMemoryStatistic(
      final IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
    return new DefaultMemoryStatistic.Builder()
        .withName("RowMapping")
        .withChild(this.delegate.getMemoryStatistic(blockIdsCollector)) // Add the delegate footprint
        .withCreatorClasses(getClass())
        .build();
  }

  @Override
  public void map(final int fromRow, final int toRow) {
    assert fromRow < this.size : capacityExceededMessage(fromRow);

    // Only checked when assertions are on; without them a second map call silently overwrites the
    // row.
    assert this.delegate.readInt(fromRow) == -1
        : "A duplicated key (row: " + fromRow + ") is not allowed";

    this.delegate.writeInt(fromRow, toRow);
  }

  private String capacityExceededMessage(final int row) {
    return "Mapping maximum capacity exceeded (row: " + row + " >= " + this.size + ")";
  }
}
