/*
 * Exposes an Object array as a record reader. Field names are resolved to positions through the
 * format, and every read, null check and typed read indexes straight into the array. Typed reads
 * cast and unbox the element, and copy returns a separate reader over a cloned array.
 */
package com.ixdaro.tech.records.internal.impl;

import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;

/**
 * A {@link IRecordReader record reader} wrapping a {@link Object Java Object record}.
 *
 * @see IRecordReader
 */
public class ArrayRecordReader extends ARecordReader {

  /** The underlying {@link Object record} to read. */
  protected final Object[] underlying;

  /** The record format. */
  protected final IRecordFormat format;

  /** Creates a reader on top of a {@link Object record}. */
  public ArrayRecordReader(Object[] underlying, IRecordFormat format) {
    // The array is kept, not copied, so later writes to it show through this reader.
    this.underlying = underlying;
    this.format = format;
  }

  @Override
  public Object read(String fieldName) {
    return read(format.getFieldIndex(fieldName));
  }

  @Override
  public Object read(int position) {
    return readValue(position);
  }

  @Override
  public boolean isNull(int position) {
    return readValue(position) == null;
  }

  /**
   * Unboxing a null element throws NullPointerException, so call isNull first for nullable fields.
   * A mismatched wrapper, such as an Integer read with readLong, throws ClassCastException.
   */
  @Override
  public boolean readBoolean(int position) {
    return (Boolean) readValue(position);
  }

  @Override
  public int readInt(int position) {
    return (Integer) readValue(position);
  }

  @Override
  public long readLong(int position) {
    return (Long) readValue(position);
  }

  @Override
  public double readDouble(int position) {
    return (Double) readValue(position);
  }

  @Override
  public float readFloat(int position) {
    return (Float) readValue(position);
  }

  /**
   * The unchecked cast does no conversion; a wrong type only shows up at the caller's cast or
   * assignment.
   */
  @SuppressWarnings("unchecked")
  protected <T> T readValue(int position) {
    return (T) underlying[position];
  }

  @Override
  public IRecordFormat getFormat() {
    return format;
  }

  @Override
  public IRecordReader copy() {
    // The clone is shallow: replacing a slot in either array leaves the other unchanged, but
    // mutable elements stay shared.
    return new ArrayRecordReader(underlying.clone(), format);
  }

  @Override
  public boolean equals(final Object other) {
    return super.equals(other);
  }

  @Override
  public int hashCode() {
    return super.hashCode();
  }
}
