/*
 * Read-only cursor over an IArray: a mutable position, starting at -1, is forwarded to the array
 * on each typed read. copyInto copies the current value as an object through the destination's
 * generic write.
 */
package com.ixdaro.tech.chunks.internal.cursor.impl;

import com.ixdaro.tech.chunks.api.arrays.IArray;
import com.ixdaro.tech.chunks.api.arrays.IReadableArrayCursor;
import com.ixdaro.tech.core.api.cell.ICellWriter;

/**
 * Read-only {@link IReadableArrayCursor} over an {@link IArray}.
 */
public class ReadableArrayCursor implements IReadableArrayCursor {

  private final IArray array;
  private int currentPosition;

  /**
   * Creates a new {@link ReadableArrayCursor} instance.
   *
   * @param array the underlying data container
   */
  public ReadableArrayCursor(final IArray array) {
    // -1 means the cursor is not yet on an element, so moveToPosition must be called before
    // reading.
    this.currentPosition = -1;
    this.array = array;
  }

  @Override
  public int getPosition() {
    return currentPosition;
  }

  @Override
  public void moveToPosition(final int position) {
    // There is no range check, so a bad position only shows up when a later read passes it to the
    // array.
    currentPosition = position;
  }

  @Override
  public boolean isNull() {
    return array.isNull(currentPosition);
  }

  @Override
  public Object read() {
    return array.read(currentPosition);
  }

  @Override
  public boolean readBoolean() {
    return array.readBoolean(currentPosition);
  }

  @Override
  public int readInt() {
    return array.readInt(currentPosition);
  }

  @Override
  public long readLong() {
    return array.readLong(currentPosition);
  }

  @Override
  public float readFloat() {
    return array.readFloat(currentPosition);
  }

  @Override
  public double readDouble() {
    return array.readDouble(currentPosition);
  }

  @Override
  public void copyInto(final ICellWriter destination) {
    // The copy always goes through read() and write(Object), whatever the array's element type, so
    // primitive values are passed as objects.
    destination.write(read());
  }

}
