/*
 * Lets a positional reader be used as a record reader of a given format. Each null check, plain
 * read and typed read is forwarded straight to that reader at the same position, and the format is
 * only stored and exposed through its getter.
 */
package com.ixdaro.tech.records.internal.impl;

import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.records.api.IRecordFormat;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Adapts an {@link IPositionalReader} into a record reader with the given format.
 */
@AllArgsConstructor
public final class ArrayReaderToRecordReaderAdapter extends ARecordReader {

  @Getter private final IRecordFormat format;
  /**
   * Not copied. Each call goes to this reader at that moment, so a reader whose current row
   * changes underneath also changes what the adapter returns.
   */
  private final IPositionalReader reader;

  @Override
  public boolean isNull(int position) {
    return reader.isNull(position);
  }

  @Override
  public Object read(int position) {
    return reader.read(position);
  }

  @Override
  public boolean readBoolean(int position) {
    return reader.readBoolean(position);
  }

  @Override
  public int readInt(int position) {
    return reader.readInt(position);
  }

  @Override
  public long readLong(int position) {
    return reader.readLong(position);
  }

  @Override
  public double readDouble(int position) {
    return reader.readDouble(position);
  }

  @Override
  public float readFloat(int position) {
    return reader.readFloat(position);
  }

  /**
   * Equality and hashing are left to ARecordReader; neither field is compared here.
   */
  @Override
  public boolean equals(Object other) {
    return super.equals(other);
  }

  @Override
  public int hashCode() {
    return super.hashCode();
  }
}
