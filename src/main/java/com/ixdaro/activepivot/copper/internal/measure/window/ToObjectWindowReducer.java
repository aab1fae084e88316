package com.ixdaro.activepivot.copper.internal.measure.window;

import com.ixdaro.activepivot.copper.private_.measure.window.AWindowReducer;
import com.ixdaro.tech.aggregation.api.IAggregation;
import com.ixdaro.tech.chunks.api.table.ITable;

/** {@link WindowReducer} used to apply a {@link IAggregation} over any type. */
class ToObjectWindowReducer extends AWindowReducer {

  /**
   * Constructor.
   *
   * @param aggregation the aggregation used in the reducer
   */
  ToObjectWindowReducer(IAggregation aggregation) {
    super(aggregation);
  }

  @Override
  public void transferNextValueInBuffer(ITable reader, int rowIndex, int column) {
    // A generic read copies the value as an object, so nulls and any type pass through without
    // special handling.
    this.bufferCell.write(reader.read(rowIndex, column));
  }
}
