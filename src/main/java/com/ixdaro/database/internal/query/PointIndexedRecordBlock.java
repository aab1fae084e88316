package com.ixdaro.database.internal.query;

import com.ixdaro.tech.chunks.api.arrays.IArray;
import com.ixdaro.tech.records.api.IRecordBlock;

/**
 * A block of records read by an aggregate query, seen as points and measure inputs: some of its
 * columns hold the dictionarized values of the group-by fields, whose values on a row make the
 * point of that row; the others are the input fields of the aggregations.
 */
public class PointIndexedRecordBlock {

  /** The records. */
  protected final IRecordBlock<?> records;

  /** The columns of the records holding the coordinates of the points, in the order of the coordinates. */
  protected final IArray[] pointColumns;

  /**
   * Creates.
   *
   * @param records the records
   * @param pointFieldIndexes the positions in the records of the group-by fields, in the order of the
   *     coordinates of the points
   */
  public PointIndexedRecordBlock(final IRecordBlock<?> records, final int[] pointFieldIndexes) {
    this.records = records;
    // There is one column per group-by field. A point array passed to transferPoint must be at
    // least this long, or the write throws ArrayIndexOutOfBoundsException.
    this.pointColumns = new IArray[pointFieldIndexes.length];
    for (int i = 0; i < pointFieldIndexes.length; i++) {
      // Columns are resolved once here, so transferPoint does no index lookup per row.
      this.pointColumns[i] = records.getColumn(pointFieldIndexes[i]);
    }
  }

  /**
   * Gives the column of the records holding an input field of an aggregation.
   *
   * @param fieldName the name of the field
   * @return the column, or {@code null} if the records have no such field
   */
  public IArray getColumnForMeasureField(final String fieldName) {
    final int index = this.records.getColumnIndex(fieldName);
    // A negative index means the field is absent, so null is returned instead of passing the index
    // to getColumn.
    return index < 0 ? null : this.records.getColumn(index);
  }

  /**
   * Writes the point of a row into the given array.
   *
   * @param row the row of the records
   * @param point the array receiving the coordinates, as long as the points
   */
  public void transferPoint(final int row, final int[] point) {
    for (int i = 0; i < this.pointColumns.length; i++) {
      point[i] = this.pointColumns[i].readInt(row);
    }
  }
}
