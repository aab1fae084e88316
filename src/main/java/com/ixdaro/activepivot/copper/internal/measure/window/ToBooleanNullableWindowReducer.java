package com.ixdaro.activepivot.copper.internal.measure.window;

import com.ixdaro.activepivot.copper.private_.measure.window.AWindowReducer;
import com.ixdaro.tech.aggregation.api.IAggregation;
import com.ixdaro.tech.chunks.api.table.ITable;

/** {@link WindowReducer} used to apply a {@link IAggregation} over {@link Boolean}. */
class ToBooleanNullableWindowReducer extends AWindowReducer {

  /**
   * Constructor.
   *
   * @param aggregation the aggregation used in the reducer
   */
  ToBooleanNullableWindowReducer(IAggregation aggregation) {
    super(aggregation);
  }

  @Override
  public void transferNextValueInBuffer(ITable reader, int rowIndex, int column) {
    // A null cell is written as null rather than read as a boolean, so the aggregation sees a
    // missing value instead of a default false.
    if (reader.isNull(rowIndex, column))
      this.bufferCell.writeNull();
    else {
      this.bufferCell.writeBoolean(reader.readBoolean(rowIndex, column));
    }
  }
}
