package com.ixdaro.database.internal.agg.impl;

import com.ixdaro.tech.aggregation.api.history.IHistory;
import com.ixdaro.tech.chunks.api.arrays.IReadableArrayCursor;
import com.ixdaro.tech.chunks.internal.IDecoratedArray;
import com.ixdaro.tech.chunks.internal.cursor.impl.ReadableArrayCursor;

/**
 * Base class for use cases where the {@link IHistory} can be built from several columns but should
 * remain read-only.
 */
public abstract class AReadOnlyDecoratedArray implements IDecoratedArray<IHistory> {

  /**
   * Subclasses supply the columns and build each IHistory on demand in getDecoratedValue.
   */
  protected AReadOnlyDecoratedArray() {
    super();
  }

  @Override
  public void setDecoratedValue(final int position, final IHistory value) {
    // Every write is refused, so histories built here can be read but never stored back into the
    // columns.
    throw new IllegalStateException("This decorated array is read only.");
  }

  @Override
  public Object read(final int position) {
    // Raw reads are refused because a value only exists once several columns are combined into an
    // IHistory.
    throw new IllegalStateException("Cannot read this decorated array, use getDecoratedValue");
  }

  @Override
  public IReadableArrayCursor createArrayCursor() {
    // The cursor wraps this array, so it reaches the same read-only checks as direct access.
    return new ReadableArrayCursor(this);
  }
}
