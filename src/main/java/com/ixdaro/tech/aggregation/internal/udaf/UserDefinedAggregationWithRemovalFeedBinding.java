package com.ixdaro.tech.aggregation.internal.udaf;

import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.chunks.api.arrays.IWritableBuffer;
import com.ixdaro.tech.chunks.internal.column.ICompositeColumn;
import com.ixdaro.tech.chunks.internal.cursor.ITableCursor;

import java.util.function.BiConsumer;

/**
 * Binding implementation which can apply a function to update some existing aggregations in a
 * buffer.
 *
 * It is basically a {@link UserDefinedAggregationFeedBinding} binding which
 * also features the ability to resolve a de-contribution through a user-defined function.
 */
public class UserDefinedAggregationWithRemovalFeedBinding extends UserDefinedAggregationFeedBinding {

  /** Function used to remove contributor from a aggregation.*/

  protected final BiConsumer<IArrayReader, IWritableBuffer> decontributor;

  /**
   * Constructs a {@link UserDefinedAggregationWithRemovalFeedBinding}.
   *
   * @param sources Valid input buffer containing input values (without aggregations values)
   * @param destination Valid aggregation buffer.
   *     This binding only updates an existing aggregation.
   *
   * @param contributor Function used to update aggregated values with "raw" values of the cell.
   * @param decontributor Function used to remove aggregation
   */
  public UserDefinedAggregationWithRemovalFeedBinding(
      ITableCursor sources,
      ICompositeColumn destination,
      BiConsumer<IArrayReader, IWritableBuffer> contributor,
      BiConsumer<IArrayReader, IWritableBuffer> decontributor) {
    super(sources, destination, contributor);
    this.decontributor = decontributor;
  }

  /**
   * The target row is reset before contributing so a copy starts from empty values instead of
   * adding to stale ones.
   */
  @Override
  public void copy(int from, int to) {
    sources.moveToRow(from);
    outputBuffer.resetValues(to);
    contributor.accept(sources, outputBuffer);
  }

  /**
   * Mirror of aggregate: the decontributor undoes the source row's contribution on the target row.
   */
  @Override
  public void disaggregate(int from, int to) {
    sources.moveToRow(from);
    outputBuffer.moveToRow(to);
    decontributor.accept(sources, outputBuffer);
  }
}
