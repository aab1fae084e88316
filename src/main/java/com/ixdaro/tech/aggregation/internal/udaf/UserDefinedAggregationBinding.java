package com.ixdaro.tech.aggregation.internal.udaf;

import com.ixdaro.tech.aggregation.api.impl.AAggregationBinding;
import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.chunks.api.arrays.IWritableBuffer;
import com.ixdaro.tech.chunks.internal.column.ICompositeColumn;
import com.ixdaro.tech.chunks.internal.column.ICompositeColumnCursor;
import com.ixdaro.tech.chunks.internal.column.ICompositeReadableColumn;
import com.ixdaro.tech.chunks.internal.cursor.ITableCursor;

import java.util.function.BiConsumer;

/**
 * User-defined binding which binds an input buffer to an output one through a binary operation
 * (used for accumulations for example).
 */
public class UserDefinedAggregationBinding extends AAggregationBinding {

  /**
   * Input buffer containing the values to merge.
   */
  protected final ICompositeReadableColumn sources;

  /**
   * Buffer to save aggregation results.
   */
  protected final ICompositeColumn destination;

  /**
   * Cursors are created once in the constructor and reused for every row, so a binding must not be
   * shared between threads.
   */
  protected final ITableCursor reader;
  protected final ICompositeColumnCursor writer;

  /** Function used to merge two buffers. First buffer being read, second one being written. */
  protected final BiConsumer<IArrayReader, IWritableBuffer> merger;

  /**
   * Constructs a {@link UserDefinedAggregationBinding}.
   *
   * @param sources Specifies the input buffer containing reference to the UDAF sources.
   * @param destination Buffer to save aggregation results.
   * @param merger Function used to merge two buffers. First buffer being read, second one being
   *      written.
   */
  public UserDefinedAggregationBinding(
      ICompositeReadableColumn sources,
      ICompositeColumn destination,
      BiConsumer<IArrayReader, IWritableBuffer> merger) {
    this.sources = sources;
    this.destination = destination;
    this.merger = merger;
    reader = sources.createCursor();
    writer = destination.createCursor();
  }

  @Override
  public void copy(int from, int to) {
    // copy overwrites the destination row with the source row directly, without calling the
    // merger.
    reader.moveToRow(from);
    destination.copy(to, reader);
  }

  @Override
  public void aggregate(int from, int to) {
    // Both cursors must be positioned before the merger runs, since it reads and writes at their
    // current rows.
    reader.moveToRow(from);
    writer.moveToRow(to);
    merger.accept(reader, writer);
  }

  /**
   * Merging aggregates has no inverse here, so any disaggregation fails.
   */
  @Override
  public void disaggregate(int from, int to) {
    throw new IllegalStateException("This binding does not support disaggregations");
  }

}
