package com.ixdaro.activepivot.core.impl.private_.cellset.impl;

import com.ixdaro.activepivot.core.impl.internal.cellset.impl.PointListRetrievalResult;
import com.ixdaro.activepivot.core.impl.internal.impl.PointLocationList;
import com.ixdaro.activepivot.core.impl.internal.impl.SinglePointLocationList;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.impl.ScopeLocation;
import com.ixdaro.activepivot.core.impl.private_.cube.hierarchy.measures.impl.MeasureTypeByName;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.location.IHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IValuesProcedure;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.MeasureSignature;
import com.ixdaro.activepivot.core.intf.internal.location.IPointLocationList;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;
import com.ixdaro.tech.aggregation.api.IAggregationBinding;
import com.ixdaro.tech.aggregation.api.IGenericAggregation;
import com.ixdaro.tech.aggregation.api.IGenericAggregationFunction;
import com.ixdaro.tech.aggregation.internal.store.impl.EmptyAggregateStore;
import com.ixdaro.tech.aggregation.internal.tracker.IRetrievalResultTracker;
import com.ixdaro.tech.bitmap.internal.impl.Bitmap;
import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.internal.column.IColumn;
import com.ixdaro.tech.chunks.internal.vectors.impl.Vectors;
import com.ixdaro.tech.concurrency.api.interrupt.IInterruptor;
import com.ixdaro.tech.core.internal.index.Bits;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.dictionaries.internal.impl.ChristmasDictionary;
import com.ixdaro.tech.dictionaries.internal.impl.IntegerArrayDictionaryWithHash;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.Collections;

import lombok.Getter;

/**
 * Base implementation of {@link IValuesProcedure} that takes a {@link IPointLocationList} and
 * aggregates the values from a cursor to obtain a reduced {@link IPointLocationList} and {@link
 * IColumn}.
 */
public abstract class AResultReductionProcedure implements IValuesProcedure {

  protected static final int MASK = 255;

  protected int count = 0;

  /**
   * Mapping buffer used to compute the destination {@link ILocation}.
   */
  protected int[] buffer;

  protected final IInterruptor interruptor;

  /**
   * List of the destination {@link ILocation}s. {@link
   * IPointLocationList#mapLocationInScope} is used on this list to find the destination
   * {@link ILocation}s.
   */
  @Getter
  protected final IPointLocationList pointList;

  /**
   * Aggregated values on the destination {@link ILocation}s. Updated by the {@link
   * IValuesProcedure}.
   */
  protected final IColumn<?> resultColumn;

  private final Bitmap resultBitmap;
  protected final IGenericAggregation aggregation;
  protected IAggregationBinding binding;

  /**
   * Constructor.
   *
   * @param pointLocationList List of point to use to create the reduced information.
   * @param aggregationFunction Aggregation function used to aggregate values.
   * @param sourceTypes Types of the source values.
   * @param interruptor interruptor of long operations
   */
  protected AResultReductionProcedure(
      IPointLocationList pointLocationList,
      IGenericAggregationFunction aggregationFunction,
      int[] sourceTypes,
      IInterruptor interruptor
  ) {
    // Needs binding to be set by the subclass before execute() runs, since execute() dereferences
    // it without a check.
    this.buffer = pointLocationList.createMappingBuffer();
    this.interruptor = interruptor;
    this.aggregation =
        aggregationFunction.createAggregation(Collections.singletonList("sources"), sourceTypes);
    this.pointList = pointLocationList;
    this.resultColumn = createResultColumn(this.aggregation);
    this.resultBitmap = new Bitmap();
  }

  /** {@inheritDoc} */
  @Override
  public boolean execute(IPointLocationReader pointReader, int rowId, IRecordReader values) {
    // Post-increment: the first check happens on the 256th call (count 255), then every 256 rows.
    if ((this.count++ & MASK) == MASK) {
      this.interruptor.checkInterruption();
    }
    // The flags packed with the position are kept to decide below whether the buffer may be
    // reused.
    long posWithFlags = pointList.mapLocationInScope(pointReader, this.buffer);
    int pointId = Bits.unpack2(posWithFlags);
    // A negative id means the location does not map to any destination point and the row is
    // ignored.
    if (pointId >= 0) {
      if (!resultBitmap.get(pointId)) {
        // unless flagged otherwise, the point list keeps the buffer, so use a fresh copy
        if (!Bits.isSet(posWithFlags, 17179869184L)) {
          // When this bit is not set the point list has kept the buffer for the new point, so
          // writing into it again would corrupt that point; a copy is used from now on.
          this.buffer = this.buffer.clone();
        }
        // the point has not been seen yet
        if (pointId >= resultColumn.getCapacity()) {
          // Grows the column to hold pointId, then sizes the bitmap from the column's actual
          // capacity, which may exceed pointId + 1.
          resultColumn.growCapacity(pointId + 1);
          resultBitmap.ensureCapacity(Bitmap.computeTargetCapacity(resultColumn.getCapacity()));
        }
        // The first value seen for a point is copied, not aggregated, so no prior initial value is
        // needed; later values for the same point are aggregated into it.
        this.binding.copy(rowId, pointId);
        resultBitmap.set(pointId);
      } else {
        // we have seen the point before
        this.binding.aggregate(rowId, pointId);
      }
    }
    // Always continues; reduction never stops the iteration early.
    return true;
  }

  /**
   * Creates the column in which the reduced values will be stored.
   *
   * @param aggregation The aggregation bound to the column
   * @return The new column
   */
  protected IColumn<?> createResultColumn(IGenericAggregation aggregation) {
    int aggregatedType = aggregation.getAggregatedDataType();
    IAllocationSettings allocationSettings = null;
    if (Types.isArray(aggregatedType)) {
      allocationSettings = Vectors.getDefaultAllocationSettings(Types.getContentType(aggregatedType));
    }
    return PointListRetrievalResult.createResultColumn(
        aggregation, 64, true, allocationSettings);
  }

  /**
   * Gets the reduced result column.
   *
   * @return The result column within a {@link IColumn}.
   */
  public IColumn<?> getReducedColumn() {
    return this.resultColumn;
  }

  /**
   * Returns a new instance of {@link PointListRetrievalResult} that holds the reduced information.
   *
   * @param filter Filter used to retrieve the underlying information.
   * @param measure Measure corresponding to the reduced information.
   * @param tracker The result tracker to notify of updates.
   * @return The new {@link PointListRetrievalResult}
   */
  public PointListRetrievalResult createReducedResult(
      ICubeFilter filter,
      MeasureSignature measure,
      IRetrievalResultTracker tracker
  ) {
    final IWritableDictionary<String> ppNameDic = new ChristmasDictionary<>(true);
    ppNameDic.map(measure.name());
    // The tracker is told how many points the reduced result holds.
    tracker.contribute(this.pointList.size());
    return new PointListRetrievalResult(
        this.pointList.getScope(),
        filter,
        this.pointList,
        EmptyAggregateStore.INSTANCE,
        MeasureTypeByName.empty(),
        new PointListRetrievalResult.AdditionalMeasureStorage(
            ppNameDic,
            Collections.singletonList(measure),
            Collections.singletonList(this.resultColumn)),
        tracker
    );
  }

  public static IPointLocationList createReducedPointList(
      ILocation reducedLocation, IHierarchicalMapping mapping) {
    IScopeLocation reducedScope = ScopeLocation.asScopeLocation(reducedLocation, mapping);
    // A range location can hold several points, so a dictionary-backed list keyed on the wildcard
    // coordinates is used; otherwise the location is one point.
    if (reducedScope.getCleansedLocation().isRange()) {
      int numWc = reducedScope.getRangeCoordinates().length;
      return new PointLocationList(reducedScope, new IntegerArrayDictionaryWithHash(numWc));
    } else {
      return new SinglePointLocationList(reducedScope);
    }
  }
}
