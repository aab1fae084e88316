/*
 * Holds one nullable boolean. write(Object) accepts only a Boolean, so a Number or String is
 * rejected with IllegalStateException, and every non-boolean typed read and write throws from the
 * base class.
 */
package com.ixdaro.tech.core.internal.cell.impl;

import com.ixdaro.tech.core.api.cell.ICellWriter;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Cell to host boolean value.
 */
public final class BooleanCell extends AWritableCell {

  private boolean value;

  private BooleanCell(boolean value, boolean isNull) {
    this.value = value;
    this.isNull = isNull;
  }

  public static BooleanCell empty() {
    return new BooleanCell(false, true);
  }

  public static BooleanCell of(boolean value) {
    return new BooleanCell(value, false);
  }

  @Override
  public @Nullable Boolean read() {
    if (isNull()) {
      return null;
    }
    return value;
  }

  /**
   * Ignores isNull: an empty cell reports false, and a cell cleared by writeNull reports its last
   * written value.
   */
  @Override
  public boolean readBoolean() {
    return value;
  }

  @Override
  public void write(Object value) {
    if (Objects.isNull(value)) {
      isNull = true;
    } else if (value instanceof Boolean booleanValue) {
      writeBoolean(booleanValue);
    } else {
      throwError("Cannot write boolean value: " + value + " in a " + getClass().getSimpleName());
    }
  }

  @Override
  public void writeBoolean(boolean value) {
    this.value = value;
    this.isNull = false;
  }

  /**
   * Forwards writeNull for an empty cell, so the destination never receives a false this cell did
   * not hold.
   */
  @Override
  public void copyInto(ICellWriter destination) {
    if (isNull) {
      destination.writeNull();
    } else {
      destination.writeBoolean(readBoolean());
    }
  }
}
