/*
 * Holds one nullable int and widens it on read to long, float or double. writeLong, writeFloat and
 * writeDouble are left to the base class and throw, while write(Object) accepts any Number.
 */
package com.ixdaro.tech.core.internal.cell.impl;

import com.ixdaro.tech.core.api.cell.ICellWriter;

import java.util.Objects;

/**
 * Cell to host integer value.
 */
public final class IntegerCell extends AWritableCell {

  private int value;

  private IntegerCell(int value, boolean isNull) {
    this.value = value;
    this.isNull = isNull;
  }

  public static IntegerCell empty() {
    return new IntegerCell(0, true);
  }

  public static IntegerCell of(int value) {
    return new IntegerCell(value, false);
  }

  @Override
  public int readInt() {
    return value;
  }

  @Override
  public long readLong() {
    return readInt();
  }

  /**
   * Widening to float may round: 16777217 reads back as 16777216.0.
   */
  @Override
  public float readFloat() {
    return readInt();
  }

  @Override
  public double readDouble() {
    return readInt();
  }

  @Override
  public Integer read() {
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
        // intValue truncates and narrows: Double 3.7 stores 3, and Long 4294967301 (2^32 + 5)
        // keeps only its low 32 bits, storing 5.
        writeInt(((Number) value).intValue());
      } catch (ClassCastException e) {
        throwError("Cannot write value: " + value + " in a " + getClass().getSimpleName());
      }
    }
  }

  @Override
  public void writeInt(int value) {
    this.value = value;
    this.isNull = false;
  }

  @Override
  public void copyInto(ICellWriter destination) {
    if (isNull) {
      destination.writeNull();
    } else {
      destination.writeInt(readInt());
    }
  }
}
