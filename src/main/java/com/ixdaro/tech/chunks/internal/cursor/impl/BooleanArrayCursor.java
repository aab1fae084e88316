package com.ixdaro.tech.chunks.internal.cursor.impl;

import com.ixdaro.tech.chunks.api.arrays.IWritableArray;
import com.ixdaro.tech.core.api.cell.ICellWriter;

/** Cursor over an {@link IWritableArray} of boolean values. */
public class BooleanArrayCursor extends AArrayCursor {

  /**
   * Creates a new instance of {@link BooleanArrayCursor}.
   *
   * @param array The underlying array
   */
  public BooleanArrayCursor(IWritableArray array) {
    super(array);
  }

  @Override
  public void copyInto(ICellWriter destination) {
    // This copies through the boolean accessor, so the array must support readBoolean at the
    // current position.
    destination.writeBoolean(readBoolean());
  }
}
