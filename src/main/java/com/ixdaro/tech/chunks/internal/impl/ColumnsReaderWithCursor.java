package com.ixdaro.tech.chunks.internal.impl;

import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.chunks.internal.cursor.ITableCursor;

/**
 * Aggregate {@link IPositionalReader} and consider them all around a common position. This allow to
 * manipulate an horizontal projection of all given columns.
 */
public class ColumnsReaderWithCursor implements ITableCursor {

  /**
   * Array of readers
   */
  protected final IPositionalReader[] columns;
  /**
   * Considered position
   */
  protected int currentPosition;

  /**
   * Creates a new reader.
   *
   * @param sources Columns to read from
   */
  public ColumnsReaderWithCursor(final IPositionalReader... sources) {
    // The caller's array is kept as given, not copied, so later changes to it are visible here.
    this.columns = sources;
    this.currentPosition = 0;
  }

  @Override
  public int size() {
    // Returns the number of columns, not rows.
    return this.columns.length;
  }

  @Override
  public void moveToRow(final int currentPosition) {
    this.currentPosition = currentPosition;
  }

  @Override
  public boolean isNull(final int col) {
    return this.columns[col].isNull(this.currentPosition);
  }

  @Override
  public Object read(final int col) {
    return this.columns[col].read(this.currentPosition);
  }

  @Override
  public boolean readBoolean(final int col) {
    return this.columns[col].readBoolean(this.currentPosition);
  }

  @Override
  public int readInt(final int col) {
    return this.columns[col].readInt(this.currentPosition);
  }

  @Override
  public long readLong(final int col) {
    return this.columns[col].readLong(this.currentPosition);
  }


  @Override
  public double readDouble(final int col) {
    return this.columns[col].readDouble(this.currentPosition);
  }

  @Override
  public float readFloat(final int col) {
    return this.columns[col].readFloat(this.currentPosition);
  }
}
