package com.ixdaro.tech.chunks.internal.cursor.impl;

import com.ixdaro.tech.chunks.api.arrays.IWritableArray;
import com.ixdaro.tech.core.api.cell.IReadableCell;

/**
 * A read-only cursor that always wraps one single element in the underlying
 * {@link IWritableArray}. This type of cursor cannot move to another position and will always
 * return the same element.
 *
 */
public class ReadableFixedArrayCursor extends ObjectArrayCursor {

  /**
   * Creates a new {@link ReadableFixedArrayCursor} instance.
   *
   * @param array the underlying data container
   */
  public ReadableFixedArrayCursor(final IWritableArray array) {
    super(array);
  }

  /**
   * Creates a new {@link ReadableFixedArrayCursor} instance.
   *
   * @param array the underlying data container
   * @param initialPosition The position at which the cursor is always at
   * @see #moveToPosition(int)
   */
  public ReadableFixedArrayCursor(final IWritableArray array, final int initialPosition) {
    this(array);
    // This is set after this(array), which leaves the position at -1; the one-argument constructor
    // therefore pins the cursor at -1 for good, since it can never move later.
    currentPosition = initialPosition;
  }

  /**
   * Moves are ignored on purpose, so code that iterates by moving the cursor reads the same pinned
   * element again and again.
   */
  @Override
  public void moveToPosition(final int position) {
    // no op
  }

  /**
   * Every write path, including writeNull and writeFromCell, throws so the pinned element cannot
   * change through this cursor; reads and copyInto still work as inherited.
   */
  @Override
  public void write(final Object value) {
    throw new UnsupportedOperationException(
        "Write operations are not supported in a " + this.getClass().getSimpleName());
  }

  @Override
  public void writeNull() {
    throw new UnsupportedOperationException(
        "Write operations are not supported in a " + this.getClass().getSimpleName());
  }

  @Override
  public void writeBoolean(final boolean value) {
    throw new UnsupportedOperationException(
        "Write operations are not supported in a " + this.getClass().getSimpleName());
  }

  @Override
  public void writeInt(final int value) {
    throw new UnsupportedOperationException(
        "Write operations are not supported in a " + this.getClass().getSimpleName());
  }

  @Override
  public void writeLong(final long value) {
    throw new UnsupportedOperationException(
        "Write operations are not supported in a " + this.getClass().getSimpleName());
  }

  @Override
  public void writeFloat(final float value) {
    throw new UnsupportedOperationException(
        "Write operations are not supported in a " + this.getClass().getSimpleName());
  }

  @Override
  public void writeDouble(final double value) {
    throw new UnsupportedOperationException(
        "Write operations are not supported in a " + this.getClass().getSimpleName());
  }

  @Override
  public void writeFromCell(final IReadableCell cell) {
    throw new UnsupportedOperationException(
        "Write operations are not supported in a " + this.getClass().getSimpleName());
  }

}
