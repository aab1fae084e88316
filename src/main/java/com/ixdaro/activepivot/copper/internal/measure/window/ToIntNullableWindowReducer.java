package com.ixdaro.activepivot.copper.internal.measure.window;

import com.ixdaro.activepivot.copper.private_.measure.window.AWindowReducer;
import com.ixdaro.tech.aggregation.api.IAggregation;
import com.ixdaro.tech.chunks.api.table.ITable;

/** {@link WindowReducer} used to apply a {@link IAggregation} over {@link Integer}. */
class ToIntNullableWindowReducer extends AWindowReducer {

  /**
   * Constructor.
   *
   * @param aggregation the aggregation used in the reducer
   */
  ToIntNullableWindowReducer(IAggregation aggregation) {
    super(aggregation);
  }

  @Override
  public void transferNextValueInBuffer(ITable reader, int rowIndex, int column) {
    // The null test comes before the read, so a null cell never turns into a primitive int
    // default.
    if (reader.isNull(rowIndex, column))
      this.bufferCell.writeNull();
    else {
      this.bufferCell.writeInt(reader.readInt(rowIndex, column));
    }
  }
}
