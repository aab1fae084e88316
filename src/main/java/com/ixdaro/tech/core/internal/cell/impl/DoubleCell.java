/*
 * Holds one nullable double and widens int, long and float writes into it. write(Object) accepts
 * any Number, and every other typed read and write falls through to the base class and throws.
 */
package com.ixdaro.tech.core.internal.cell.impl;

import com.ixdaro.tech.core.api.cell.ICellWriter;

import java.util.Objects;

/**
 * Cell to host double value.
 */
public final class DoubleCell extends AWritableCell {

  private double value;

  private DoubleCell(double value, boolean isNull) {
    this.value = value;
    this.isNull = isNull;
  }

  public static DoubleCell empty() {
    return new DoubleCell(0d, true);
  }

  public static DoubleCell of(double value) {
    return new DoubleCell(value, false);
  }

  /**
   * Does not consult isNull: an empty cell returns 0.0.
   */
  @Override
  public double readDouble() {
    return value;
  }

  @Override
  public Double read() {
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
      // doubleValue converts any boxed number, e.g. Integer 7 becomes 7.0. A non-Number such as a
      // String raises ClassCastException, which is rethrown as IllegalStateException.
      try {
        writeDouble(((Number) value).doubleValue());
      } catch (ClassCastException e) {
        throwError("Cannot write value: " + value + " in a " + getClass().getSimpleName());
      }
    }
  }

  @Override
  public void writeInt(int value) {
    writeDouble(value);
  }

  /**
   * Widening can round large values: 2^53 + 1 is stored as 2^53.
   */
  @Override
  public void writeLong(long value) {
    writeDouble(value);
  }

  @Override
  public void writeFloat(float value) {
    writeDouble(value);
  }

  @Override
  public void writeDouble(double value) {
    this.value = value;
    this.isNull = false;
  }

  @Override
  public void copyInto(ICellWriter destination) {
    if (isNull) {
      destination.writeNull();
    } else {
      destination.writeDouble(readDouble());
    }
  }
}
