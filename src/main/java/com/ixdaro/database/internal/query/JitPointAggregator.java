/*
 * Aggregates a block of source rows into a point-indexed aggregate store. The constructor binds
 * each store column to its source arrays and compiles the bindings once. aggregateRows then maps
 * each row's point to a destination row through the store's point dictionary and sorts rows into
 * two lists of pairs: rows that open a new destination row are copied, and rows that hit an
 * existing one are aggregated. All copies run before any aggregation, and prevPoint carries the
 * last newly added point across rows and calls.
 */
package com.ixdaro.database.internal.query;

import com.ixdaro.tech.aggregation.api.IAggregation;
import com.ixdaro.tech.aggregation.api.IAggregationBinding;
import com.ixdaro.tech.aggregation.api.IGenericAggregation;
import com.ixdaro.tech.aggregation.internal.store.IAggregateStore;
import com.ixdaro.tech.aggregation.internal.store.IAggregateStoreBinding;
import com.ixdaro.tech.aggregation.internal.store.impl.AggregateStoreBindingCompiler;
import com.ixdaro.tech.chunks.api.arrays.IArray;
import com.ixdaro.tech.core.internal.index.Bits;
import com.ixdaro.tech.dictionaries.internal.IWritableIntegerArrayDictionary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JitPointAggregator {

  protected final PointIndexedRecordBlock records;

  protected final PointAggregateStore destination;

  protected final IAggregateStoreBinding binding;

  protected final int[] wildcards;

  public static final int BLOCK_SIZE = 128;

  /**
   * Each buffer holds (source row, destination row) pairs, two ints per row, so one aggregateRows
   * call fits at most BLOCK_SIZE = 128 rows of each kind; a wider range can overflow them.
   */
  protected final int[] copyBuffer = new int[2 * BLOCK_SIZE];
  protected final int[] aggBuffer = new int[2 * BLOCK_SIZE];

  /**
   * currPoint is the scratch array each row's point is written into. prevPoint is the last point
   * that created a new destination row and stays null until the first one, so the first row always
   * goes through the dictionary.
   */
  protected int[] currPoint;
  protected int[] prevPoint;

  /**
   * Creates.
   *
   * @param records     the source to read points from.
   * @param destination the target of the aggregation.
   * @param rangeCoords a mapping between range coordinates and such present in the source.
   */
  public JitPointAggregator(
      final PointIndexedRecordBlock records,
      final PointAggregateStore destination,
      final int[] rangeCoords
  ) {
    this.records = records;
    this.destination = destination;
    this.wildcards = rangeCoords;

    final int pointLen = destination.getPoints().getPointLength();
    this.currPoint = new int[pointLen];

    // Must come after records is assigned, because bindToSource reads this.records to find the
    // source columns.
    this.binding = bindToSource(destination.getAggregates());
  }

  /**
   * To be called from the constructor.
   */
  protected IAggregateStoreBinding bindToSource(final IAggregateStore destination) {
    final int columnCount = destination.getColumnCount();
    final int countColumnIdx = destination.getCountColumnIndex();

    // This column gets no binding at all, so the list handed to the compiler skips its index.
    final int timestampColumnIdx = destination.getColumnIndex("update.TIMESTAMP");

    final List<IAggregationBinding> columnBindings = new ArrayList<>(columnCount);
    for (int c = 0; c < columnCount; c++) {
      if (c == countColumnIdx) {
        columnBindings.add(destination.bindSource(null, c));
      } else if (c != timestampColumnIdx) {
        // It is an actual measure
        final String measureName = destination.getColumnNames().get(c);
        if (measureName == null) {
          throw new IllegalStateException(
              "The provided aggregate store column index" + c
                  + " has no corresponding measure."
          );
        }
        final IGenericAggregation agg =
            destination
                .getColumnNamesAndAggregations()
                .get(measureName);
        final String[] fieldNames = destination.getColumnInputFieldNames(c);
        final IArray[] columnArray = new IArray[fieldNames.length];
        for (int i = 0; i < fieldNames.length; i++) {
          columnArray[i] = this.records.getColumnForMeasureField(fieldNames[i]);
          if (columnArray[i] == null) {
            throw new IllegalArgumentException(
                "Cannot bind the aggregate store to its source. A column is missing on the source side: "
                    + fieldNames[i]
            );
          }
        }
        // A plain IAggregation takes exactly one input field and binds through the store; other
        // aggregations bind their own input arrays to the destination column.
        if (agg instanceof IAggregation) {
          assert columnArray.length == 1 : measureName;
          columnBindings.add(destination.bindSource(columnArray[0], c));
        } else {
          columnBindings.add(agg.bindSources(columnArray, destination.getColumn(c)));
        }
      }
    }
    return AggregateStoreBindingCompiler.getBinding(
        destination,
        columnBindings.toArray(new IAggregationBinding[0])
    );
  }

  /**
   * Aggregates rows in [fromRow,toRow).
   *
   * @param fromRow  inclusive
   * @param toRow        exclusive
   */
  public void aggregateRows(final int fromRow, final int toRow) {
    final IWritableIntegerArrayDictionary pointIndex = this.destination.getPoints();
    final int[] copyBuffer = this.copyBuffer;
    int copySize = 0;
    final int[] aggBuffer = this.aggBuffer;
    int aggSize = 0;
    // Rows up to this index existed before this call; the value is -1 when the store is empty.
    int maxProjRow = pointIndex.size() - 1;
    int row = fromRow;
    while (row < toRow) {
      // Copy current point into pre-allocated, unused array of int
      this.records.transferPoint(row, this.currPoint);

      // A repeat of the point that last created a destination row is aggregated into maxProjRow
      // without a dictionary lookup.
      if (Arrays.equals(this.currPoint, this.prevPoint)) {
        final int aggIdx = aggSize << 1;
        aggBuffer[aggIdx] = row;
        aggBuffer[aggIdx + 1] = maxProjRow;
        aggSize++;
      } else {
        final long posWithFlags = pointIndex.mapWithFlags(this.currPoint);
        final int projectionRow = Bits.unpack2(posWithFlags);
        // A row index above every known row means the point was first seen in this block, so its
        // source row is copied rather than aggregated.
        if (projectionRow > maxProjRow) {
          maxProjRow = projectionRow;
          // Flag bit 34 of the mapping result
          if (!Bits.isSet(posWithFlags, 17179869184L)) {
            // Just added the new point; allocate a new array to fill in
            this.prevPoint = this.currPoint;
            this.currPoint = this.currPoint.clone();
          } else {
            // Keep for next comparison BUT swap point pointers (allows reusing an array)
            final int[] buffer = this.prevPoint;
            this.prevPoint = this.currPoint;
            // With no earlier array, as on the first new point, a clone keeps currPoint and
            // prevPoint from sharing one array.
            this.currPoint = buffer != null ? buffer : this.currPoint.clone();
          }

          final int copyIdx = copySize << 1;
          copyBuffer[copyIdx] = row;
          copyBuffer[copyIdx + 1] = maxProjRow;
          copySize++;
        } else {
          final int aggIdx = aggSize << 1;
          aggBuffer[aggIdx] = row;
          aggBuffer[aggIdx + 1] = projectionRow;
          aggSize++;
        }
      }
      row++;
    }
    // Copies run first so the destination rows they create exist before aggregations in the same
    // block target them; for example, points A, A, B on an empty store give copies (0,0) and
    // (2,1), aggregation (1,0) and capacity 2.
    if (copySize > 0) {
      this.destination.ensureCapacity(maxProjRow + 1);
      this.binding.copy(copyBuffer, copySize);
    }
    if (aggSize > 0) {
      this.binding.aggregate(aggBuffer, aggSize);
    }
  }
}
