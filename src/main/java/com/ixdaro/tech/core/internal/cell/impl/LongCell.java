/*
 * Holds one nullable long, readable as a long or widened to float or double. writeInt widens into
 * it, and writeFloat and writeDouble throw from the base class. write(Object) converts any Number
 * with longValue, so Double 2.9 stores 2.
 */
package com.ixdaro.tech.core.internal.cell.impl;

import com.ixdaro.tech.core.api.cell.ICellWriter;

import java.util.Objects;

/**
 * Cell to host long value.
 */
public final class LongCell extends AWritableCell {

  private long value;

  private LongCell(long value, boolean isNull) {
    this.value = value;
    this.isNull = isNull;
  }

  public static LongCell empty() {
    return new LongCell(0L, true);
  }

  public static LongCell of(long value) {
    return new LongCell(value, false);
  }

  @Override
  public long readLong() {
    return value;
  }

  /**
   * A float keeps only 24 significant bits, so a large value such as 2^24 + 1 rounds to 2^24.
   */
  @Override
  public float readFloat() {
    return readLong();
  }

  @Override
  public double readDouble() {
    return readLong();
  }

  @Override
  public Long read() {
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
        writeLong(((Number) value).longValue());
      } catch (ClassCastException e) {
        throwError("Cannot write value: " + value + " in a " + getClass().getSimpleName());
      }
    }
  }

  @Override
  public void writeLong(long value) {
    this.value = value;
    this.isNull = false;
  }

  @Override
  public void writeInt(int value) {
    writeLong(value);
  }

  /**
   * A null cell forwards writeNull rather than a zero, so the destination ends up null too.
   */
  @Override
  public void copyInto(ICellWriter destination) {
    if (isNull) {
      destination.writeNull();
    } else {
      destination.writeLong(readLong());
    }
  }
}
