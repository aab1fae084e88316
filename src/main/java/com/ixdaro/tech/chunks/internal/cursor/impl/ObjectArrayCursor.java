package com.ixdaro.tech.chunks.internal.cursor.impl;

import com.ixdaro.tech.chunks.api.arrays.IWritableArray;
import com.ixdaro.tech.core.api.cell.ICellWriter;

/**
 * Cursor over an {@link IWritableArray} copying its values as objects.
 *
 */
public class ObjectArrayCursor extends AArrayCursor {

  /**
   * The constructor.
   *
   * @param array The underlying array
   */
  public ObjectArrayCursor(final IWritableArray array) {
    super(array);
  }

  /** {@inheritDoc}. */
  @Override
  public void copyInto(final ICellWriter destination) {
    // This copies the boxed object, so null values and any element type pass through unchanged, at
    // the cost of boxing primitives.
    destination.write(read());
  }
}
