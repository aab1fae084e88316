package com.ixdaro.activepivot.core.impl.private_.cellset.impl;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IIterableAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.cellset.ICellSetWriter;
import com.ixdaro.activepivot.core.intf.internal.cellset.ICellSetWriterCursor;
import com.ixdaro.tech.chunks.api.table.ITable;
import com.ixdaro.tech.chunks.api.types.ContentType;
import com.ixdaro.tech.core.api.cell.ICellWriter;

/** Util carrying methods operating on {@link IIterableAggregatesRetrievalResult}. */
public final class AggregatesRetrievalResultUtil {

  private AggregatesRetrievalResultUtil() {
    // No public constructor.
  }

  /**
   * Writes the specified measure to the specified {@link ICellSetWriter}.
   *
   * @param retrievalResult Source of data.
   * @param measure Measure to write.
   * @param cellSetWriter Destination of data.
   */
  public static void writeMeasureToCellSet(
      final IIterableAggregatesRetrievalResult retrievalResult,
      final IMeasureMember measure,
      final ICellSetWriter cellSetWriter) {

    writeMeasureToCellSet(
        retrievalResult,
        measure.getName(),
        ContentType.fromType(measure.getDataType()),
        cellSetWriter);
  }

  /**
   * Writes the specified measure to the specified {@link ICellSetWriter}.
   *
   * @param retrievalResult Source of data.
   * @param measure Name of the measure to write.
   * @param type Type of the measure.
   * @param cellSetWriter Destination of data.
   */
  public static void writeMeasureToCellSet(
      final IIterableAggregatesRetrievalResult retrievalResult,
      final String measure,
      final ContentType type,
      final ICellSetWriter cellSetWriter) {

    // Chooses the copier once, outside the per-point loop, so the switch on type is not repeated
    // for each row.
    final TableToCellCopier copier = TableToCellCopier.create(type);

    // A single cursor is repositioned for each point rather than creating a writer per row.
    final ICellSetWriterCursor writerCursor = cellSetWriter.createCursor();

    final int measureId = retrievalResult.getMeasureId(measure);
    // Only this measure is requested, so points are visited for this one measure alone.
    final int[] mainRequiredMeasureIds = new int[] {measureId};
    retrievalResult.forEachPoint(
        mainRequiredMeasureIds,
        (pointReader, rowId) -> {
          writerCursor.moveToLocation(pointReader);
          copier.copy(retrievalResult, rowId, measureId, writerCursor);
          // Returning true keeps the iteration going over every point.
          return true;
        });
  }

  /** Interface representing type-dependent method to copy data from a table to a cell writer. */
  private interface TableToCellCopier {

    /**
     * Copies a value from source to destination.
     *
     * @param source source of data.
     * @param row row of source from which to copy.
     * @param column column of source from which to copy.
     * @param destination target of the copy.
     */
    void copy(ITable source, int row, int column, ICellWriter destination);

    /**
     * Returns the appropriate {@link TableToCellCopier} for the specified type.
     *
     * @param type type of data to copy.
     * @return an {@link TableToCellCopier} instance to copy data of the specified type.
     */
    static TableToCellCopier create(ContentType type) {
      TableToCellCopier copier;
      // Primitive types use typed reads and writes. Every other type falls back to the generic
      // object read and write.
      switch (type) {
        case BOOLEAN:
          copier =
              (source, row, column, destination) ->
                  destination.writeBoolean(source.readBoolean(row, column));
          break;
        case INTEGER:
          copier =
              (source, row, column, destination) ->
                  destination.writeInt(source.readInt(row, column));
          break;
        case LONG:
          copier =
              (source, row, column, destination) ->
                  destination.writeLong(source.readLong(row, column));
          break;
        case FLOAT:
          copier =
              (source, row, column, destination) ->
                  destination.writeFloat(source.readFloat(row, column));
          break;
        case DOUBLE:
          copier =
              (source, row, column, destination) ->
                  destination.writeDouble(source.readDouble(row, column));
          break;
        default:
          copier =
              (source, row, column, destination) -> destination.write(source.read(row, column));
          break;
      }

      return copier;
    }
  }
}
