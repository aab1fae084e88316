/*
 * Holds one nullable float, readable as a float or widened to a double. int and long writes widen
 * into it, and write(Object) narrows any Number with floatValue. writeDouble is not overridden and
 * throws from the base class, although a boxed Double passed to write(Object) is accepted.
 */
package com.ixdaro.tech.core.internal.cell.impl;

import com.ixdaro.tech.core.api.cell.ICellWriter;

import java.util.Objects;

public final class FloatCell extends AWritableCell {

  private float value;

  private FloatCell(float value, boolean isNull) {
    this.value = value;
    this.isNull = isNull;
  }

  public static FloatCell empty() {
    return new FloatCell(0f, true);
  }

  public static FloatCell of(float value) {
    return new FloatCell(value, false);
  }

  @Override
  public float readFloat() {
    return value;
  }

  @Override
  public double readDouble() {
    return readFloat();
  }

  @Override
  public Float read() {
    if (isNull()) {
      return null;
    }
    return value;
  }

  @Override
  public void write(Object value) {
    if (Objects.isNull(value)) {
      isNull = true;
    } else {
      try {
        // floatValue narrows, so Double 0.1 is stored as the nearest float, 0.1f.
        writeFloat(((Number) value).floatValue());
      } catch (ClassCastException e) {
        throwError("Cannot write value: " + value + " in a " + getClass().getSimpleName());
      }
    }
  }

  /**
   * Converting int to float may round: 16777217 is stored as 16777216.
   */
  @Override
  public void writeInt(int value) {
    writeFloat(value);
  }

  @Override
  public void writeLong(long value) {
    writeFloat(value);
  }

  @Override
  public void writeFloat(float value) {
    this.value = value;
    this.isNull = false;
  }

  @Override
  public void copyInto(ICellWriter destination) {
    if (isNull) {
      destination.writeNull();
    } else {
      destination.writeFloat(readFloat());
    }
  }
}
