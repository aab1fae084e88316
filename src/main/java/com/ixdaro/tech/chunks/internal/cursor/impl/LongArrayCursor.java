package com.ixdaro.tech.chunks.internal.cursor.impl;

import com.ixdaro.tech.chunks.api.arrays.IWritableArray;
import com.ixdaro.tech.core.api.cell.ICellWriter;

/** Cursor over an {@link IWritableArray} of long values. */
public class LongArrayCursor extends AArrayCursor {

  /**
   * The constructor.
   *
   * @param array The underlying array
   */
  public LongArrayCursor(final IWritableArray array) {
    super(array);
  }

  @Override
  public void copyInto(final ICellWriter destination) {
    // This copies as a primitive long, so null information is not carried across by this path.
    destination.writeLong(readLong());
  }
}
