package com.ixdaro.tech.chunks.internal.cursor.impl;

import com.ixdaro.tech.chunks.api.arrays.IWritableArray;
import com.ixdaro.tech.core.api.cell.ICellWriter;

/** Cursor over an {@link IWritableArray} of float values. */
public class FloatArrayCursor extends AArrayCursor {

  /** The constructor. */
  public FloatArrayCursor(IWritableArray array) {
    super(array);
  }

  @Override
  public void copyInto(ICellWriter destination) {
    // This copies through readFloat, so the array must support float reads at the current
    // position.
    destination.writeFloat(readFloat());
  }
}
