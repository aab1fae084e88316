package com.ixdaro.tech.chunks.internal.cursor.impl;

import com.ixdaro.tech.chunks.api.arrays.IWritableArray;
import com.ixdaro.tech.core.api.cell.ICellWriter;

/** Cursor over an {@link IWritableArray} of double values. */
public class DoubleArrayCursor extends AArrayCursor {

  /**
   * Creates a new instance of {@link DoubleArrayCursor}.
   *
   * @param array The underlying array
   */
  public DoubleArrayCursor(IWritableArray array) {
    super(array);
  }

  @Override
  public void copyInto(ICellWriter destination) {
    // This copies as a primitive double, so a null cell is not kept as null unless readDouble
    // reports it in some other way.
    destination.writeDouble(readDouble());
  }
}
