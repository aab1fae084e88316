package com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl;

import com.ixdaro.activepivot.core.impl.private_.cellset.impl.AggregatesRetrievalResultUtil;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.internal.cellset.IBufferedCellSetWriter;
import com.ixdaro.activepivot.core.intf.internal.cellset.ICompletablePostProcessedRetrievalResultWriter;
import com.ixdaro.activepivot.core.intf.internal.cellset.IInternalAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.cellset.IInternalIterableAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IPostProcessedMeasure;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IBufferedCellSetWriterFactory;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.ICachedAggregates;

import lombok.Generated;
import lombok.Getter;

/** Cacheable version of an aggregates retrieval result. */
public class CachedAggregatesRetrievalResult implements ICachedAggregates {

  /** The result of the computing query. */
  protected final IInternalAggregatesRetrievalResult retrievalResult;

  /** Id of the query which evaluated it. */
  @Getter
  protected final int computingQueryId;

  /** Optional measure name the retrieval result applies to. */
  protected final String measure;

  /** Constructor. */
  public CachedAggregatesRetrievalResult(final int computingQueryId,
                                         final IInternalAggregatesRetrievalResult retrievalResult,
                                         final String measure) {
    this.computingQueryId = computingQueryId;
    this.measure = measure;
    this.retrievalResult = retrievalResult;
  }

  /**
   * Returns the location of the result.
   */
  @Override
  public ILocation getLocation() {
    // Here a little abuse of the interface is done as we assume we will have an IIterableAggregatesRetrievalResult we
    // can do multiSourceAggregate on.
    return ((IInternalIterableAggregatesRetrievalResult)this.retrievalResult).getLocation();
  }

  @Override
  public IInternalAggregatesRetrievalResult combinePrimitives(final String mergedMeasureName, final IInternalAggregatesRetrievalResult result) {
    if(mergedMeasureName.equals(this.measure) && !this.retrievalResult.isEmpty()) {
      // We only merge the underlying result if we match the post-processed including query and the result
      // has write cells.
      // It can happen there is no wrote cells if post-processed returned an empty result due to early exist or
      // conditional execution.
      return result.mergeByCopying(this.retrievalResult);
    }
    else {
      // No merge at all
      return result;
    }
  }

  @Override
  public void writeResult(final IMeasureMember measure, final IBufferedCellSetWriterFactory writerFactory) {
    final IBufferedCellSetWriter cellSetWriter = writerFactory.createBufferedCellSetWriter(getLocation(),measure);
    AggregatesRetrievalResultUtil.writeMeasureToCellSet(this.retrievalResult,measure,cellSetWriter);
  }

  @Override
  public void contributeToRetrieval(final IPostProcessedMeasure measure, final ICompletablePostProcessedRetrievalResultWriter writer) {
    if(this.retrievalResult != null && !this.retrievalResult.isEmpty()) {
      if(this.retrievalResult.getMeasureId(measure.getName()) == -1) {
        // Ignore the retrieval if results doesn't hold the expected measures
        return;
      }

      writer.contribute(this.retrievalResult);
    }
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + " : " + retrievalResult.toString();
  }

  /**
   * @return the number of rows of the cached result
   */
  @Override
  public int getSize() {
    return this.retrievalResult.getRowIdUpperBound();
  }

  @Generated
  public IInternalAggregatesRetrievalResult getRetrievalResult() {
    return this.retrievalResult;
  }
}
