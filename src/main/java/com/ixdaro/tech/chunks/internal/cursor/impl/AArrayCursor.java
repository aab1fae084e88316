/*
 * Shared base for writable array cursors: it holds an array and a current position, and forwards
 * every typed read and write to the array at that position, leaving subclasses to supply copyInto.
 * A new cursor starts at -1, so callers must call moveToPosition before reading or writing.
 * Positions are never checked here, and any bounds handling is left to the array.
 */
package com.ixdaro.tech.chunks.internal.cursor.impl;

import com.ixdaro.tech.chunks.api.arrays.IArrayCursor;
import com.ixdaro.tech.chunks.api.arrays.IWritableArray;

/**
 * Base class of {@link IArrayCursor} implementations ensuring consistency with the one of an
 * existing {@link IWritableArray}.
 *
 */
public abstract class AArrayCursor implements IArrayCursor {

  /** Underlying writeable table array. */
  protected final IWritableArray array;

  /** Current cursor position. */
  protected int currentPosition;

  /**
   * Creates a new {@link AArrayCursor} instance.
   *
   * @param array The underlying array
   */
  protected AArrayCursor(final IWritableArray array) {
    // A position of -1 means no element is selected yet, and any read made before moveToPosition
    // passes -1 straight to the array.
    this.currentPosition = -1;
    this.array = array;
  }

  @Override
  public int getPosition() {
    return currentPosition;
  }

  @Override
  public void moveToPosition(final int position) {
    // The position is stored without a range check; for example, moveToPosition(5) followed by
    // readInt() calls array.readInt(5).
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
  public void write(final Object value) {
    array.write(currentPosition, value);
  }

  @Override
  public void writeNull() {
    // A null is written through the generic write with a null value rather than through a
    // dedicated array call.
    array.write(currentPosition, null);
  }

  @Override
  public void writeBoolean(final boolean value) {
    array.writeBoolean(currentPosition, value);
  }

  @Override
  public void writeInt(final int value) {
    array.writeInt(currentPosition, value);
  }

  @Override
  public void writeLong(final long value) {
    array.writeLong(currentPosition, value);
  }

  @Override
  public void writeFloat(final float value) {
    array.writeFloat(currentPosition, value);
  }

  @Override
  public void writeDouble(final double value) {
    array.writeDouble(currentPosition, value);
  }

  @Override
  public String toString() {
    // This calls read() at the current position, so printing a fresh cursor passes -1 to the
    // array.
    return getClass().getSimpleName()
        + "{" + "position=" + currentPosition + ", value=" + this.read() + '}';
  }

}
