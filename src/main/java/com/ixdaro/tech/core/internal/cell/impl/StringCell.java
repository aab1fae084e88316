/*
 * Holds one nullable String and rejects every primitive read and write with IllegalStateException
 * naming the class. write(Object) casts its argument, so null clears the cell and a non-String
 * fails with ClassCastException instead. Null state is read straight from the field, and copyInto
 * forwards the String, or null, to the destination's write(Object).
 */
package com.ixdaro.tech.core.internal.cell.impl;

import com.ixdaro.tech.core.api.cell.ICellWriter;
import com.ixdaro.tech.core.api.cell.IWritableCell;

import java.util.Objects;

public final class StringCell implements IWritableCell {

  private String value;

  private StringCell(String value) {
    this.value = value;
  }

  public static StringCell empty() {
    return new StringCell(null);
  }

  public static StringCell of(String value) {
    return new StringCell(value);
  }

  @Override
  public String read() {
    return value;
  }

  @Override
  public boolean isNull() {
    return Objects.isNull(value);
  }

  /**
   * Casting null succeeds, so write(null) acts like writeNull. write(42) throws ClassCastException
   * before the field changes, which leaves the previous string in place.
   */
  @Override
  public void write(Object value) {
    this.value = (String) value;
  }

  @Override
  public void writeNull() {
    this.value = null;
  }

  @Override
  public void copyInto(ICellWriter destination) {
    destination.write(read());
  }

  @Override
  public boolean readBoolean() {
    return throwError("Cannot read boolean value from a " + getClass().getSimpleName());
  }

  @Override
  public int readInt() {
    return throwError("Cannot read int value from a " + getClass().getSimpleName());
  }

  @Override
  public long readLong() {
    return throwError("Cannot read long value from a " + getClass().getSimpleName());
  }

  @Override
  public float readFloat() {
    return throwError("Cannot read float value from a " + getClass().getSimpleName());
  }

  @Override
  public double readDouble() {
    return throwError("Cannot read double value from a " + getClass().getSimpleName());
  }

  @Override
  public void writeBoolean(boolean value) {
    throwError("Cannot write boolean value: " + value + " in a " + getClass().getSimpleName());
  }

  @Override
  public void writeInt(int value) {
    throwError("Cannot write integer value: " + value + " in a " + getClass().getSimpleName());
  }

  @Override
  public void writeLong(long value) {
    throwError("Cannot write long value: " + value + " in a " + getClass().getSimpleName());
  }

  @Override
  public void writeFloat(float value) {
    throwError("Cannot write float value: " + value + " in a " + getClass().getSimpleName());
  }

  @Override
  public void writeDouble(double value) {
    throwError("Cannot write double value: " + value + " in a " + getClass().getSimpleName());
  }

  /**
   * The generic return type lets the primitive read methods use it in return position; it always
   * throws.
   */
  private <T> T throwError(String message) {
    throw new IllegalStateException(message);
  }

  /**
   * A null value prints as value=null, because string concatenation renders null as the text null.
   */
  @Override
  public String toString() {
    return getClass().getSimpleName() + "{" + "value=" + read() + '}';
  }
}
