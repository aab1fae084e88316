package com.ixdaro.tech.chunks.internal.cursor;

import com.ixdaro.tech.chunks.api.arrays.IArrayReader;

/**
 * Cursor reading a {@link com.ixdaro.tech.core.api.cell.IReadableCell}.
 *
 */
public interface ITableCursor extends IArrayReader {

  /**
   * Moves the cursor to a given {@code row} position.
   *
   * @param row the new cursor position
   */
  void moveToRow(int row);
}
