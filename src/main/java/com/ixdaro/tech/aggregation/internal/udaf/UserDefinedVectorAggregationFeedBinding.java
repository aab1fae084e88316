package com.ixdaro.tech.aggregation.internal.udaf;

import com.ixdaro.tech.aggregation.api.impl.AAggregationBinding;
import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.chunks.api.arrays.IWritableBuffer;
import com.ixdaro.tech.chunks.api.vectors.IReleasableVector;
import com.ixdaro.tech.chunks.internal.column.ICompositeColumn;
import com.ixdaro.tech.chunks.internal.column.ICompositeColumnCursor;
import com.ixdaro.tech.chunks.internal.cursor.ITableCursor;

import java.util.function.BiConsumer;

/**
 * Binding implementation for Vectorial User-defined Aggregations.
 * It only updates an existing aggregation by applying a function taking as parameters raw input
 * values and aggregations values.
 * <br>
 * Does not support disaggregation.
 */
public class UserDefinedVectorAggregationFeedBinding extends AAggregationBinding {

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
   * The indices to be acquired before executing the contributor.
   */
  protected final int[] vectorIndexes;

  /**
   * The vectors acquired to be released after executing the contributor.
   */
  protected final IReleasableVector[] acquiredVectors;

  /**
   * Constructs a {@link UserDefinedVectorAggregationFeedBinding}.
   *
   * @param sources Valid input buffer containing input values (without aggregations values)
   * @param destination Valid aggregation buffer.
   *     This binding only updates an existing aggregation.
   *
   * @param contributor Function used to update aggregated values with "raw" values of the cell.
   * @param vectorIndexes The vectorial indices to acquire reference on before executing the
   *      contributor.
   */
  public UserDefinedVectorAggregationFeedBinding(
      ITableCursor sources,
      ICompositeColumn destination,
      BiConsumer<IArrayReader, IWritableBuffer> contributor,
      int[] vectorIndexes) {
    // The acquired-vector slots are allocated once, sized to vectorIndexes; an empty array means
    // no vector is acquired.
    this.sources = sources;
    this.contributor = contributor;
    this.outputBuffer = destination.createCursor();
    this.vectorIndexes = vectorIndexes;
    acquiredVectors = new IReleasableVector[vectorIndexes.length];
  }

  @Override
  public void copy(int from, int to) {
    genericCopy(from, to);
  }

  @Override
  public void aggregate(int from, int to) {
    genericCopy(from, to);
  }

  @Override
  public void disaggregate(int from, int to) {
    throw new IllegalStateException(
        "Bindings for user-defined aggregations should not require to perform disaggregations");
  }

  /**
   * Shared by copy and aggregate: both contribute to the target row without resetting it first.
   */
  private void genericCopy(int from, int to) {
    sources.moveToRow(from);
    outputBuffer.moveToRow(to);

    // Target vectors are referenced before the contributor runs and released after it; null
    // entries are left alone.
    for (var i = 0; i < acquiredVectors.length; i++) {
      acquiredVectors[i] = outputBuffer.readVector(vectorIndexes[i]);
      if (acquiredVectors[i] != null) {
        acquiredVectors[i].acquireReference();
      }
    }
    try {
      contributor.accept(sources, outputBuffer);
    } finally {
      // Release happens in finally so a failing contributor does not leak references.
      for (var i = 0; i < acquiredVectors.length; i++) {
        if (acquiredVectors[i] != null) {
          acquiredVectors[i].releaseReference();
          acquiredVectors[i] = null;
        }
      }
    }
  }

}
