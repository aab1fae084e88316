/*
 * Supplies the default behaviour for single-type primitive cells: each typed read and write throws
 * IllegalStateException naming the concrete class, so a subclass overrides only the conversions it
 * supports. The protected null flag is shared with subclasses, which set it in their factories and
 * writers and keep the stored value themselves.
 */
package com.ixdaro.tech.core.internal.cell.impl;

import com.ixdaro.tech.core.api.cell.IWritableCell;

public abstract class AWritableCell implements IWritableCell {

  /**
   * Subclass typed writers clear it, and writeNull or a subclass write(null) sets it.
   */
  protected boolean isNull;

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
  public boolean isNull() {
    return isNull;
  }

  /**
   * Only raises the flag; the subclass keeps its stored primitive unchanged.
   */
  @Override
  public void writeNull() {
    isNull = true;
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
   * The generic return type lets it appear in return position for any type, primitives included;
   * it never returns.
   */
  protected <T> T throwError(String message) {
    throw new IllegalStateException(message);
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{" + "value=" + read() + '}';
  }
}
