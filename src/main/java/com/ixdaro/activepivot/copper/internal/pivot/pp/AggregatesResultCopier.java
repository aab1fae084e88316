/*
 * Copies one measure's values, row by row, from a read result into a retriever under new
 * locations. The constructor picks a typed copy function once from the measure's content type.
 * Each copy call then checks the target location against the optional filter and looks up the
 * source row. It registers the target point in the retriever through a reused point builder and
 * hands both row indexes to that copy function.
 */
package com.ixdaro.activepivot.copper.internal.pivot.pp;

import com.ixdaro.activepivot.core.intf.api.location.IPointLocation;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationBuilder;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAdvancedAggregatesRetriever;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.postprocessing.IInternalAdvancedAggregatesRetriever;
import com.ixdaro.activepivot.core.intf.internal.postprocessing.IInternalPostProcessedRetrievalResultWriter;
import com.ixdaro.tech.chunks.api.types.ContentType;

import java.util.function.Predicate;

public class AggregatesResultCopier {

  /**
   * Source of values; copy looks up its rows by the source location it is given.
   */
  protected final IAggregatesRetrievalResult readResult;
  /**
   * Builder reused by every copy call; each call overwrites its coordinates from the target
   * location before building the point.
   */
  protected final IPointLocationBuilder readResultBuilder;

  protected final IAdvancedAggregatesRetriever retriever;

  /**
   * Column of the measure in readResult, passed unchanged to the copy function on every call.
   */
  protected final int measureId;

  /** Filter over target points. Points not matching the filter are not copied. */
  protected final Predicate<IPointLocationReader> filter;

  protected int measureType;
  /**
   * Chosen once in the constructor from measureType, so copy does not dispatch on the type again
   * for each point.
   */
  protected final IShiftedAggregateResultCopier copyFunction;

  public AggregatesResultCopier(
      IAggregatesRetrievalResult readResult,
      IInternalAdvancedAggregatesRetriever retriever,
      Predicate<IPointLocationReader> filter,
      int measureId,
      int measureType) {
    this.readResult = readResult;
    this.readResultBuilder = retriever.createPointLocationBuilder();
    // A null builder would fail on the first copy, so construction fails here instead, naming the
    // location in the message.
    if (this.readResultBuilder == null) {
      throw new IllegalStateException(
          "The "
              + IPointLocationBuilder.class.getSimpleName()
              + " of the retriever should not be null for this scope : "
              + ((IInternalPostProcessedRetrievalResultWriter) retriever).getLocation().toString()
              + ".");
    }
    this.retriever = retriever;
    this.filter = filter;
    this.measureId = measureId;
    this.measureType = measureType;
    this.copyFunction = getAggregateCopyingFunction(measureType);
  }

  public void copy(IPointLocation fromLocation, IPointLocation toLocation) {
    // A null filter lets every point through; otherwise the test is made on the target location,
    // not the source.
    if (this.filter != null && !this.filter.test(toLocation)) {
      return;
    }
    final int readRowIndex = this.readResult.getRow(fromLocation);
    // A row index of -1 means the source location has no row in readResult, so nothing is added to
    // the retriever.
    if (readRowIndex != -1) {
      // Use the write location to set the builder.
      this.readResultBuilder.setCoordinatesFrom(toLocation);

      // Write result at the given coordinates
      final int writeRowIndex =
          this.retriever.addPoint(this.readResultBuilder.buildWithoutReset().asImmutable());
      this.copyFunction.accept(
          this.readResult, readRowIndex, writeRowIndex, this.measureId, this.retriever);
    }
  }

  /**
   * Boolean, integer, long, float and double measures get dedicated read and write calls that skip
   * null source cells, which leaves the target cell unwritten; any other type goes through the
   * generic read and write.
   */
  private static IShiftedAggregateResultCopier getAggregateCopyingFunction(int measureType) {
    switch (ContentType.fromType(measureType)) {
      case BOOLEAN:
        return (readResult, readRowIndex, writeRowIndex, measureId, retriever) -> {
          if (!readResult.isNull(readRowIndex, measureId)) {
            retriever.writeBoolean(writeRowIndex, readResult.readBoolean(readRowIndex, measureId));
          }
        };

      case INTEGER:
        return (readResult, readRowIndex, writeRowIndex, measureId, retriever) -> {
          if (!readResult.isNull(readRowIndex, measureId)) {
            retriever.writeInt(writeRowIndex, readResult.readInt(readRowIndex, measureId));
          }
        };
      case LONG:
        return (readResult, readRowIndex, writeRowIndex, measureId, retriever) -> {
          if (!readResult.isNull(readRowIndex, measureId)) {
            retriever.writeLong(writeRowIndex, readResult.readLong(readRowIndex, measureId));
          }
        };
      case FLOAT:
        return (readResult, readRowIndex, writeRowIndex, measureId, retriever) -> {
          if (!readResult.isNull(readRowIndex, measureId)) {
            retriever.writeFloat(writeRowIndex, readResult.readFloat(readRowIndex, measureId));
          }
        };
      case DOUBLE:
        return (readResult, readRowIndex, writeRowIndex, measureId, retriever) -> {
          if (!readResult.isNull(readRowIndex, measureId)) {
            retriever.writeDouble(writeRowIndex, readResult.readDouble(readRowIndex, measureId));
          }
        };
      // No null check is made on this path: whatever the generic read returns is written as is.
      default:
        return (readResult, readRowIndex, writeRowIndex, measureId, retriever) ->
            retriever.write(writeRowIndex, readResult.read(readRowIndex, measureId));
    }
  }

  /**
   * Signature shared by all the copy functions; the read and write row indexes differ because the
   * write row comes from the retriever's addPoint.
   */
  @FunctionalInterface
  public interface IShiftedAggregateResultCopier {
    void accept(
        IAggregatesRetrievalResult readResult,
        int readRowIndex,
        int writeRowIndex,
        int measureId,
        IAdvancedAggregatesRetriever retriever);
  }
}
