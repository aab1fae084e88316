package com.ixdaro.tech.chunks.internal.cursor.impl;

import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.core.api.cell.ICellWriter;

/**
 * Cursor over an {@link IChunk}, delegating the copy of the current value to the chunk itself.
 *
 */
public class ChunkCursor extends AArrayCursor {

  /**
   * The constructor.
   *
   * @param array The underlying array
   */
  public ChunkCursor(final IChunk<?> array) {
    super(array);
  }

  /**
   * The constructor.
   *
   * @param array The underlying array
   * @param startingPosition The position from which to start the cursor
   */
  public ChunkCursor(final IChunk<?> array, final int startingPosition) {
    this(array);
    // This is set after the delegating constructor, which first sets the position to -1, so the
    // starting position overrides that default.
    currentPosition = startingPosition;
  }

  @Override
  public void copyInto(final ICellWriter destination) {
    ((IChunk<?>)array).copyInto(currentPosition, destination);
  }

}
