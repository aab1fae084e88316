/*
 * Exposes a column of precomputed approximate distinct counts as read-only histories. Each
 * getDecoratedValue reads the long at a position and wraps it in a fresh single-value history
 * whose content is that number. Contribute and merge on that history throw, so it can only be read
 * or copied. Nullness follows the underlying column.
 */
package com.ixdaro.database.internal.agg.impl.history;

import com.ixdaro.database.internal.agg.impl.AReadOnlyDecoratedArray;
import com.ixdaro.tech.aggregation.api.history.IHistory;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;

import lombok.AllArgsConstructor;

/**
 * {@link com.ixdaro.tech.chunks.internal.IDecoratedArray} implementing the approximate count distinct function,
 * performed on aggregated data.
 */
public class ApproxCountDistinctDecoratedArray extends AReadOnlyDecoratedArray {

  /** Reads the approximate count distinct value. */
  protected final IPositionalReader approxCountDistinctColumn;

  /**
   * @return DecoratedArray aggregate as an approximate count distinct.
   */
  public static ApproxCountDistinctDecoratedArray getApproxCountDistinctDecoratedArray(final IPositionalReader approxCountDistinctColumn) {
    // Only delegates to the protected constructor, giving one decorated array per column.
    return new ApproxCountDistinctDecoratedArray(approxCountDistinctColumn);
  }

  protected ApproxCountDistinctDecoratedArray(IPositionalReader approxCountDistinctColumn) {
    this.approxCountDistinctColumn = approxCountDistinctColumn;
  }

  @Override
  public boolean isNull(final int position) {
    return approxCountDistinctColumn.isNull(position);
  }

  @Override
  public IHistory getDecoratedValue(final int position) {
    // The boxed value must be a Long; unboxing a null throws NullPointerException, so this is only
    // usable at positions where isNull is false.
    final long countDistinct = (long) approxCountDistinctColumn.read(position);
    return new SingleValueApproxCountDistinctHistory(countDistinct);
  }

  /**
   * History owning its approximate count distinct value, set once at its instantiation.
   */
  @AllArgsConstructor
  private static class SingleValueApproxCountDistinctHistory implements IHistory {

    /**
     * Set by the Lombok-generated constructor taking this single field, which both
     * getDecoratedValue and deepCopy call.
     */
    long approxCountDistinct;

    @Override
    public void contribute(boolean toRemove, final Object... parameters) {
      throw new UnsupportedOperationException("There is only one possible contribution to this history at the time of its instantiation.");
    }

    @Override
    public void merge(final boolean toRemove, IHistory historyToMerge) {
      throw new UnsupportedOperationException("Merging is not supported by this history as it remains at its initial state");
    }

    @Override
    public Object getContent() {
      // Returned autoboxed as a Long, the same value read from the column.
      return approxCountDistinct;
    }

    @Override
    public IHistory deepCopy() {
      // The copy carries only the number, so it shares no state with the original.
      return new SingleValueApproxCountDistinctHistory(approxCountDistinct);
    }
  }
}
