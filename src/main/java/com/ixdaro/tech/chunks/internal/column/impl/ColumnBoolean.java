package com.ixdaro.tech.chunks.internal.column.impl;

import com.ixdaro.tech.chunks.api.arrays.IArrayCursor;
import com.ixdaro.tech.chunks.internal.IChunkBoolean;
import com.ixdaro.tech.chunks.internal.cursor.impl.BooleanArrayCursor;
import com.ixdaro.tech.chunks.internal.impl.Chunks;

/**
 * Implementation of a {@link IColumn} that stores the data in chunks.
 */
public class ColumnBoolean extends AChunkedColumn<Boolean, IChunkBoolean> {

  /**
   * A zero-length array holds nothing, so every empty column can share it.
   */
  protected static final IChunkBoolean[] EMPTY_CHUNKS = new IChunkBoolean[0];

  /**
   * Initializes a new Column for boolean value.
   */
  public ColumnBoolean() {
    super();
  }

  /**
   * Initializes a new Column for boolean value.
   *
   * @param chunkSize The length of a chunk
   */
  public ColumnBoolean(final int chunkSize, final boolean isTransient) {
    super(chunkSize, isTransient);
  }

  @Override
  protected IChunkBoolean allocateChunk() {
    // New chunks come from the allocator that matches the column's transient flag.
    return Chunks.allocator(this.isTransient)
        .allocateChunkBoolean(getChunkSize(), false);
  }

  @Override
  protected IChunkBoolean[] createChunkArray(final int numChunks) {
    return new IChunkBoolean[numChunks];
  }

  @Override
  protected IChunkBoolean[] getEmptyChunkArray() {
    return ColumnBoolean.EMPTY_CHUNKS;
  }

  @Override
  public IArrayCursor createArrayCursor() {
    // Boolean columns always read through a boolean cursor bound to this column.
    return new BooleanArrayCursor(this);
  }

}
