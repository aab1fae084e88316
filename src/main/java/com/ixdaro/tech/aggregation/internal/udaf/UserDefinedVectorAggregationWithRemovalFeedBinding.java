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
 * It is basically a {@link UserDefinedVectorAggregationFeedBinding} binding which
 * also features the ability to resolve a de-contribution through a user-defined function.
 */
public class UserDefinedVectorAggregationWithRemovalFeedBinding extends UserDefinedVectorAggregationFeedBinding {

  /** Function used to remove contributor from a aggregation.*/

  protected final BiConsumer<IArrayReader, IWritableBuffer> decontributor;

  /**
   * Constructs a {@link UserDefinedVectorAggregationWithRemovalFeedBinding}.
   *
   * @param sources Valid input buffer containing input values (without aggregations values)
   * @param destination Valid aggregation buffer.
   *     This binding only updates an existing aggregation.
   *
   * @param contributor Function used to update aggregated values with "raw" values of the cell.
   * @param decontributor Function used to remove aggregation.
   * @param vectorIndexes The vectorial indices to acquire reference on before executing the
   *      (de)-contributor.
   */
  public UserDefinedVectorAggregationWithRemovalFeedBinding(
      ITableCursor sources,
      ICompositeColumn destination,
      BiConsumer<IArrayReader, IWritableBuffer> contributor,
      BiConsumer<IArrayReader, IWritableBuffer> decontributor,
      int[] vectorIndexes) {
    super(sources, destination, contributor, vectorIndexes);
    this.decontributor = decontributor;
  }

  /**
   * Unlike the parent, copy resets the target row first; vectors are read only after the reset, so
   * they refer to the reset row.
   */
  @Override
  public void copy(int from, int to) {
    sources.moveToRow(from);
    outputBuffer.resetValues(to);

    for (var i = 0; i < acquiredVectors.length; i++) {
      acquiredVectors[i] = outputBuffer.readVector(vectorIndexes[i]);
      if (acquiredVectors[i] != null) {
        acquiredVectors[i].acquireReference();
      }
    }
    try {
      contributor.accept(sources, outputBuffer);
    } finally {
      for (var i = 0; i < acquiredVectors.length; i++) {
        if (acquiredVectors[i] != null) {
          acquiredVectors[i].releaseReference();
          acquiredVectors[i] = null;
        }
      }
    }
  }

  /**
   * Same acquire/release pattern as contribution, but it runs the decontributor to remove the
   * source row from the target.
   */
  @Override
  public void disaggregate(int from, int to) {
    sources.moveToRow(from);
    outputBuffer.moveToRow(to);

    for (var i = 0; i < acquiredVectors.length; i++) {
      acquiredVectors[i] = outputBuffer.readVector(vectorIndexes[i]);
      if (acquiredVectors[i] != null) {
        acquiredVectors[i].acquireReference();
      }
    }
    try {
      decontributor.accept(sources, outputBuffer);
    } finally {
      for (var i = 0; i < acquiredVectors.length; i++) {
        if (acquiredVectors[i] != null) {
          acquiredVectors[i].releaseReference();
          acquiredVectors[i] = null;
        }
      }
    }
  }
}
