/*
 * Holds any object, null included, exactly as written, and typed writes autobox into that single
 * field. Numeric reads accept any Number and convert it with its intValue, longValue, floatValue
 * or doubleValue method, while readBoolean requires a Boolean. Any other content, including null,
 * makes the read throw IllegalStateException.
 */
package com.ixdaro.tech.core.internal.cell.impl;

import com.ixdaro.tech.core.api.cell.ICellWriter;
import com.ixdaro.tech.core.api.cell.IWritableCell;

import java.util.Objects;

/**
 * Cell to host any value.
 */
public final class ObjectCell implements IWritableCell {

  private Object value;

  private ObjectCell(Object value) {
    this.value = value;
  }

  public static ObjectCell empty() {
    return new ObjectCell(null);
  }

  public static ObjectCell of(Object value) {
    return new ObjectCell(value);
  }

  @Override
  public Object read() {
    return value;
  }

  @Override
  public boolean readBoolean() {
    if (value instanceof Boolean b) {
      return b;
    }
    throw classCastException(Boolean.class);
  }

  /**
   * The conversion may truncate or narrow: Double 3.9 reads as 3, and Long 4294967301 as 5.
   */
  @Override
  public int readInt() {
    if (value instanceof Number n) {
      return n.intValue();
    }
    throw classCastException(Number.class);
  }

  @Override
  public long readLong() {
    if (value instanceof Number n) {
      return n.longValue();
    }
    throw classCastException(Number.class);
  }

  @Override
  public float readFloat() {
    if (value instanceof Number n) {
      return n.floatValue();
    }
    throw classCastException(Number.class);
  }

  @Override
  public double readDouble() {
    if (value instanceof Number n) {
      return n.doubleValue();
    }
    throw classCastException(Number.class);
  }

  /**
   * Derived from the stored reference, so writeNull and write(null) both make the cell null, with
   * no separate flag to keep in sync.
   */
  @Override
  public boolean isNull() {
    return Objects.isNull(value);
  }

  @Override
  public void write(Object value) {
    this.value = value;
  }

  @Override
  public void writeNull() {
    this.value = null;
  }

  /**
   * Hands over the stored object unchanged, so a primitive written earlier arrives boxed through
   * write(Object) rather than a typed writer.
   */
  @Override
  public void copyInto(ICellWriter destination) {
    destination.write(read());
  }

  @Override
  public void writeBoolean(boolean value) {
    this.value = value;
  }

  @Override
  public void writeInt(int value) {
    this.value = value;
  }

  @Override
  public void writeLong(long value) {
    this.value = value;
  }

  @Override
  public void writeDouble(double value) {
    this.value = value;
  }

  @Override
  public void writeFloat(float value) {
    this.value = value;
  }

  /**
   * Returned rather than thrown, so callers write throw and the compiler sees no fall-through
   * after it.
   */
  private RuntimeException classCastException(Class<?> expectedType) {
    return new IllegalStateException(
        "Cannot read from a "
            + getClass().getSimpleName()
            + " that did not contain an instance of "
            + expectedType.getSimpleName());
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{" + "value=" + read() + '}';
  }
}
