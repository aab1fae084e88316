package com.ixdaro.tech.chunks.internal.impl;

import com.ixdaro.tech.chunks.api.arrays.IArray;
import com.ixdaro.tech.chunks.api.arrays.IReadableArrayCursor;
import com.ixdaro.tech.chunks.api.table.ITable;
import com.ixdaro.tech.chunks.internal.cursor.impl.ReadableArrayCursor;

/**
 * Implements the interface {@link IArray} on top of the given column in an {@link ITable}.
 */
public class TableColumn implements IArray {

  /**
   * ITable holding the mapped column.
   */
  protected final ITable underlyingTable;

  /**
   * Id of the mapped column.
   */
  protected final int column;

  /**
   * Constructor.
   *
   * @param underlyingTable ITable displaying this column
   * @param column Id of the mapped column
   */
  public TableColumn(final ITable underlyingTable, final int column) {
    // Positions are passed straight through to the table; no bounds or column check is made here.
    super();

    this.underlyingTable = underlyingTable;
    this.column = column;
  }

  @Override
  public boolean isNull(final int position) {
    return this.underlyingTable.isNull(position, this.column);
  }

  @Override
  public Object read(final int position) {
    return this.underlyingTable.read(position, this.column);
  }

  @Override
  public boolean readBoolean(final int position) {
    return this.underlyingTable.readBoolean(position, this.column);
  }

  @Override
  public int readInt(final int position) {
    return this.underlyingTable.readInt(position, this.column);
  }

  @Override
  public long readLong(final int position) {
    return this.underlyingTable.readLong(position, this.column);
  }

  @Override
  public double readDouble(final int position) {
    return this.underlyingTable.readDouble(position, this.column);
  }

  @Override
  public float readFloat(final int position) {
    return this.underlyingTable.readFloat(position, this.column);
  }

  @Override
  public IReadableArrayCursor createArrayCursor() {
    // The cursor reads back through this column view, so it sees the table's current values rather
    // than a copy.
    return new ReadableArrayCursor(this);
  }

}
