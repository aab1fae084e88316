package com.ixdaro.activepivot.copper.internal.measure.window;

import com.ixdaro.tech.chunks.api.table.ITable;
import com.ixdaro.tech.core.api.cell.IReadableCell;

/**
 * Aggregates data among a window.
 */
public interface WindowReducer {

  /**
   * Adds a contribution to the reduction.
   *
   * @param chunk Chunk containing the contribution
   * @param start Index of the start of the contribution within the chunk
   * @param length Length of the contribution within the chunk
   */
  void accumulate(final ITable chunk, final int start, final int length);

  /**
   * Removes a contribution from the reduction.
   *
   * @param chunk Chunk containing the contribution
   * @param start Index of the start of the contribution within the chunk
   * @param length Length of the contribution within the chunk
   */
  void removeContribution(final ITable chunk, final int start, final int length);

  /**
   * @return {@code true} if the reducer returns a vector, {@code false} if it returns a scalar.
   */
  boolean isVector();

  /**
   * Resets the reducer to its initial state, i.e. as if it hadn't accumulated anything.
   */
  void reset();

  /**
   * @return The result of the aggregation as an array if {@link #isVector()} is {@code true}, a
   *     constant otherwise.
   */
  IReadableCell getResult();
}
