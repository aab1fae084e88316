package com.ixdaro.tech.chunks.internal.cursor.impl;

import com.ixdaro.tech.chunks.api.arrays.IWritableArray;
import com.ixdaro.tech.core.api.cell.ICellWriter;

/** Cursor over an {@link IWritableArray} of int values. */
public class IntegerArrayCursor extends AArrayCursor {

  /**
   * The constructor.
   *
   * @param array The underlying array
   */
  public IntegerArrayCursor(IWritableArray array) {
    super(array);
  }

  @Override
  public void copyInto(ICellWriter destination) {
    // This copies as a primitive int, so null information is not carried across by this path.
    destination.writeInt(readInt());
  }
}
