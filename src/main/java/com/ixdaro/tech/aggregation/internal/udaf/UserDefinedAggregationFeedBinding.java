package com.ixdaro.tech.aggregation.internal.udaf;

import com.ixdaro.tech.aggregation.api.impl.AAggregationBinding;
import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.chunks.api.arrays.IWritableBuffer;
import com.ixdaro.tech.chunks.internal.column.ICompositeColumn;
import com.ixdaro.tech.chunks.internal.column.ICompositeColumnCursor;
import com.ixdaro.tech.chunks.internal.cursor.ITableCursor;

import java.util.function.BiConsumer;

/**
 * Binding implementation for User-defined Aggregations.
 * It only updates an existing aggregation by applying a function taking as parameters raw input
 * values and aggregations values.
 * <br>
 * Does not support disaggregation.
 */
public class UserDefinedAggregationFeedBinding extends AAggregationBinding {

  /**
   * Valid input buffer containing input values (without aggregations values)
   */
  protected final ITableCursor sources;

  /**
   * Valid aggregation buffer.
   * This binding only updates an existing aggregation.
   */
  protected final ICompositeColumnCursor outputBuffer;

  /** Function used to update aggregated values with "raw" values of the cell.*/
  protected final BiConsumer<IArrayReader, IWritableBuffer> contributor;

  /**
   * Constructs a {@link UserDefinedAggregationFeedBinding}.
   *
   * @param sources Valid input buffer containing input values (without aggregations values)
   * @param destination Valid aggregation buffer.
   *     This binding only updates an existing aggregation.
   *
   * @param contributor Function used to update aggregated values with "raw" values of the cell.
   */
  public UserDefinedAggregationFeedBinding(
      ITableCursor sources,
      ICompositeColumn destination,
      BiConsumer<IArrayReader, IWritableBuffer> contributor) {
    // Only the destination cursor is created here; the source cursor is shared with the caller,
    // who owns its position.
    this.sources = sources;
    this.contributor = contributor;
    this.outputBuffer = destination.createCursor();
  }

  /**
   * copy and aggregate both run the contributor on the target row, so a fresh row is assumed to be
   * already initialized by the caller.
   */
  @Override
  public void copy(int from, int to) {
    sources.moveToRow(from);
    outputBuffer.moveToRow(to);
    contributor.accept(sources, outputBuffer);
  }

  @Override
  public void aggregate(int from, int to) {
    sources.moveToRow(from);
    outputBuffer.moveToRow(to);
    contributor.accept(sources, outputBuffer);
  }

  /**
   * Removal is only supported by the WithRemoval subclass.
   */
  @Override
  public void disaggregate(int from, int to) {
    throw new IllegalStateException(
        "Bindings for user-defined aggregations should not require to perform disaggregations");
  }

}
