/*
 * Copies a point-list retrieval result into a scoped cell set. Measures found in both the result's
 * aggregate store and the target store share one direct writer over a filtered store. Every other
 * local measure, plus each column of the optional additional storage, gets its own buffered writer
 * and cursor. Each point is then visited once: range points are skipped, rows with a positive
 * count go to the direct writer, and non-null extra values are copied into the matching buffered
 * cursor. The buffered writers are flushed only after iteration ends.
 */
package com.ixdaro.activepivot.core.impl.internal.cellset.impl;

import com.ixdaro.activepivot.core.impl.private_.cellset.impl.AInterruptiblePointProcedure;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;
import com.ixdaro.activepivot.core.intf.internal.cellset.IBufferedCellSetWriter;
import com.ixdaro.activepivot.core.intf.internal.cellset.ICellSetWriterCursor;
import com.ixdaro.activepivot.core.intf.internal.cellset.IDirectCellSetWriter;
import com.ixdaro.activepivot.core.intf.internal.cellset.IScopedCellSet;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.MeasureSignature;
import com.ixdaro.tech.aggregation.internal.store.IAggregateStore;
import com.ixdaro.tech.chunks.api.arrays.IArrayCursor;
import com.ixdaro.tech.chunks.api.arrays.IWritableArray;
import com.ixdaro.tech.chunks.internal.column.IColumn;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Encapsulates logic to copy a {@link PointListRetrievalResult} into an {@link IScopedCellSet}.
 */
@SuppressWarnings({"PMD.GodClass", "PMD.CognitiveComplexity"})
class PointListRetrievalResultCopier {

  private final PointListRetrievalResult retrievalResult;

  public PointListRetrievalResultCopier(PointListRetrievalResult retrievalResult) {
    this.retrievalResult = retrievalResult;
  }

  public void copyInCellSet(IScopedCellSet cellSet) {
    // Only ScopedCellSet is accepted because its aggregate store and direct partial writer are
    // used below; any other implementation raises IllegalArgumentException.
    if (!(cellSet instanceof ScopedCellSet)) {
      throw new IllegalArgumentException("Unexpected cell set type: " + cellSet.getClass().getName());
    }
    final ScopedCellSet targetCellSet = (ScopedCellSet) cellSet;

    //
    // Create writers for direct and buffered data
    //

    final IAggregateStore localAggregates = retrievalResult.getAggregates();

    // Direct writer: used to write aggregate store data
    final Set<String> targetStoreMeasures = targetCellSet.getAggregates().getAvailableMeasures();
    // commonMeasures keeps the local store's iteration order, which also fixes the order of
    // measure ids requested below.
    final List<String> commonMeasures = new ArrayList<>(targetStoreMeasures.size());
    /* Buffered measures: used to store contextual values;
     * They will be stored separately and, when relevant, mapped to local aggregate store
     * coordinates when they are being copied.
     */
    final List<MeasureSignature> extraMeasures = new ArrayList<>(targetStoreMeasures.size());
    // extraMeasures and extraColumns are parallel lists: index i in each one matches
    // bufferedWriters[i], bufferedWritersCursors[i] and extraColumnCursors[i].
    final List<IColumn<?>> extraColumns = new ArrayList<>(targetStoreMeasures.size());

    // For example, local measures {a, b, c} against target measures {a, c} give common [a, c] and
    // extra [b].
    for (String measure : localAggregates.getAvailableMeasures()) {
      if (targetStoreMeasures.contains(measure)) {
        commonMeasures.add(measure);
      } else {
        final int columnIndex = localAggregates.getColumnIndex(measure);
        extraMeasures.add(new MeasureSignature(measure, localAggregates.getType(columnIndex)));
        extraColumns.add(localAggregates.getColumn(columnIndex));
      }
    }

    final IDirectCellSetWriter writer;
    // With no shared measure there is no direct writer, so the point procedure checks writer for
    // null before use.
    if (!commonMeasures.isEmpty()) {
      writer = targetCellSet.createDirectPartialCellSetWriter(
              retrievalResult.getLocation().getCleansedLocation(),
              localAggregates.filterByName(commonMeasures)
      );
    } else {
      writer = null;
    }

    PointListRetrievalResult.AdditionalMeasureStorage additionalStorage =
            retrievalResult.getAdditionalStorage();
    if (additionalStorage != null) {
      // We add all these extra measures to the extra buffered cell set
      final int numAdditionalMeasures = additionalStorage.measureNames.size();
      // The additional storage's signatures and columns are read by the same index, bounded by the
      // size of measureNames, so all three lists must have the same length.
      for (int i = 0; i < numAdditionalMeasures; ++i) {
        extraMeasures.add(additionalStorage.measureSignatures.get(i));
        extraColumns.add(additionalStorage.columns.get(i));
      }
    }

    final int numExtraMeasures = extraMeasures.size();
    final IBufferedCellSetWriter[] bufferedWriters;
    final ICellSetWriterCursor[] bufferedWritersCursors;

    // With no extra measures both arrays stay null; every later loop is bounded by
    // numExtraMeasures, so with zero extras none of them dereferences the arrays.
    if (numExtraMeasures > 0) {
      bufferedWriters = new IBufferedCellSetWriter[numExtraMeasures];
      bufferedWritersCursors = new CellSetWriterCursor[numExtraMeasures];

      int idx = 0;
      for (MeasureSignature measure : extraMeasures) {
        final IBufferedCellSetWriter measureWriter = cellSet.createBufferedCellSetWriter(
                retrievalResult.getLocation().getCleansedLocation(),
                measure.name(),
                measure.dataType());
        bufferedWriters[idx] = measureWriter;
        bufferedWritersCursors[idx] = measureWriter.createCursor();
        ++idx;
      }
    } else {
      bufferedWriters = null;
      bufferedWritersCursors = null;
    }

    // One cursor per extra column is created up front and repositioned for each row, not recreated
    // per point.
    IArrayCursor[] extraColumnCursors =
            extraColumns.stream()
                    .map(IWritableArray::createArrayCursor)
                    .toArray(IArrayCursor[]::new);

    //
    // Iterate over the troves and write the data into the cell set
    //
    retrievalResult.forEachPoint(
            retrievalResult.getMeasureIds(Stream.concat(commonMeasures.stream(), extraMeasures.stream().map(MeasureSignature::name)).toList()),
            new AInterruptiblePointProcedure() {
              @Override
              protected boolean doExecute(IPointLocationReader pointReader, int rowId) {
                if (pointReader.isRange()) {
                  // Range locations are skipped
                  return true;
                }
                // One immutable location per point is shared by the direct writer and every
                // buffered cursor.
                ILocation loc = pointReader.asImmutable();
                // Direct data is written only for rows inside the local store's capacity whose
                // count is positive; empty or out-of-range rows are skipped.
                if (writer != null && rowId < localAggregates.capacity() && localAggregates.count(rowId) > 0) {
                  writer.write(loc, rowId);
                }
                for (int i = 0; i < numExtraMeasures; ++i) {
                  IColumn<?> column = extraColumns.get(i);
                  // A column may be shorter than the row ids; rows past its capacity write nothing
                  // for that measure.
                  if (rowId < column.getCapacity()) {
                    IArrayCursor extraColumnCursor = extraColumnCursors[i];
                    extraColumnCursor.moveToPosition(rowId);
                    // Null values are not copied, so the buffered writer gets no entry at that
                    // location.
                    if (!extraColumnCursor.isNull()) {
                      bufferedWritersCursors[i].moveToLocation(loc);
                      extraColumnCursor.copyInto(bufferedWritersCursors[i]);
                    }
                  }
                }
                return true;
              }
            });

    //
    // Flush all buffered value writers
    //
    for (int i = 0; i < numExtraMeasures; ++i) {
      // Buffered values are pushed into the cell set only at this point; the array is non-null
      // here because this loop runs only when numExtraMeasures is positive.
      bufferedWriters[i].flush();
    }
  }
}
