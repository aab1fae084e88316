/*
 * Presents the current row of a table cursor as a record with the given format. setRow moves the
 * cursor, and later null checks and reads at each field position are answered by the cursor for
 * that row, so a row must be selected before reading.
 */
package com.ixdaro.tech.records.internal.impl;

import com.ixdaro.tech.chunks.internal.cursor.ITableCursor;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.internal.IRecordSetReader;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class ChunkRecordReader extends ARecordReader implements IRecordSetReader {

  private final IRecordFormat recordFormat;
  private final ITableCursor cursor;

  @Override
  public void setRow(final int row) {
    // Moving the cursor changes what this reader returns at every position until the next call.
    // Any other holder of the same cursor sees the move too.
    cursor.moveToRow(row);
  }

  @Override
  public IRecordFormat getFormat() {
    return recordFormat;
  }

  @Override
  public boolean isNull(final int position) {
    return cursor.isNull(position);
  }

  @Override
  public Object read(final int position) {
    return cursor.read(position);
  }

  @Override
  public boolean readBoolean(final int position) {
    return cursor.readBoolean(position);
  }

  @Override
  public int readInt(final int position) {
    return cursor.readInt(position);
  }

  @Override
  public long readLong(final int position) {
    return cursor.readLong(position);
  }

  @Override
  public double readDouble(final int position) {
    return cursor.readDouble(position);
  }

  @Override
  public float readFloat(final int position) {
    return cursor.readFloat(position);
  }

  /**
   * Equality and hashing come from ARecordReader, not from the format or cursor fields.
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
