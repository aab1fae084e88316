/*
 * Wraps another positional reader and passes every call through to it, except the object read.
 * That read checks nullness first and returns null for null positions. Primitive reads still
 * return whatever the wrapped reader holds at those positions.
 */
package com.ixdaro.tech.chunks.internal.impl;

import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;

import lombok.AllArgsConstructor;

/**
 * Reader delegating to an underlying reader, whose {@link #read(int)} returns null at null
 * positions.
 */
@AllArgsConstructor
public class NullableArrayReader implements IPositionalReader {

  /**
   * Reads values and nullness on an array
   */
  protected final IPositionalReader underlying;

  @Override
  public boolean isNull(final int position) {
    return this.underlying.isNull(position);
  }

  @Override
  public boolean readBoolean(final int position) {
    return this.underlying.readBoolean(position);
  }

  @Override
  public int readInt(final int position) {
    return this.underlying.readInt(position);
  }

  @Override
  public long readLong(final int position) {
    return this.underlying.readLong(position);
  }


  @Override
  public float readFloat(final int position) {
    return this.underlying.readFloat(position);
  }

  @Override
  public double readDouble(final int position) {
    return this.underlying.readDouble(position);
  }

  @Override
  public Object read(final int position) {
    // Checking nullness first means callers of the object form get null, not the value the wrapped
    // reader stores at a null position.
    if (isNull(position)) {
      return null;
    } else {
      return this.underlying.read(position);
    }
  }

}
