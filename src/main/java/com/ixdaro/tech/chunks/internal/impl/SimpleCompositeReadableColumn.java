package com.ixdaro.tech.chunks.internal.impl;

import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.chunks.internal.column.ICompositeReadableColumn;
import com.ixdaro.tech.chunks.internal.cursor.ITableCursor;

/**
 * Aggregation of columns read together through a common cursor.
 */
public class SimpleCompositeReadableColumn implements ICompositeReadableColumn {

  /**
   * Readers to underlying chunks
   */
  final protected IPositionalReader[] underlyingReaders;

  /**
   * Types of the underlying arrays.
   */
  protected final int[] underlyingTypes;

  /**
   * Creates a column composite that reads underlying chunks from given readers.
   *
   * @param _underlyingReaders raw readers
   * @param _underlyingTypes types of underlying arrays
   */
  public SimpleCompositeReadableColumn(
      final IPositionalReader[] _underlyingReaders,
      final int[] _underlyingTypes) {
    this.underlyingReaders = _underlyingReaders;
    this.underlyingTypes = _underlyingTypes;
  }

  @Override
  public ITableCursor createCursor() {
    // A new cursor is created on each call, starting at row 0; cursors share the reader array but
    // not their position.
    return new ColumnsReaderWithCursor(this.underlyingReaders);
  }
}
