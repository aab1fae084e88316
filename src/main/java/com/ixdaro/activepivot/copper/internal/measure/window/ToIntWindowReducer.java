package com.ixdaro.activepivot.copper.internal.measure.window;

import com.ixdaro.activepivot.copper.private_.measure.window.AWindowReducer;
import com.ixdaro.tech.aggregation.api.IAggregation;
import com.ixdaro.tech.chunks.api.table.ITable;

/** {@link WindowReducer} used to apply a {@link IAggregation} over {@link Integer}. */
class ToIntWindowReducer extends AWindowReducer {

  /**
   * Constructor.
   *
   * @param aggregation the aggregation used in the reducer
   */
  ToIntWindowReducer(IAggregation aggregation) {
    super(aggregation);
  }

  @Override
  public void transferNextValueInBuffer(ITable reader, int rowIndex, int column) {
    // No null check is done here; this reducer is chosen only when the input type is not nullable.
    this.bufferCell.writeInt(reader.readInt(rowIndex, column));
  }
}
