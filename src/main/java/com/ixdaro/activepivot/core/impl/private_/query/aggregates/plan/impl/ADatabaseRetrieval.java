package com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl;

import com.ixdaro.activepivot.core.impl.internal.query.aggregates.impl.ActivePivotAggregatesRetriever;
import com.ixdaro.activepivot.core.impl.internal.query.scheduling.ASubTask;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalDescription;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IDatabaseRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IAggregatedMeasure;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IDatabaseRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.ISubTask;
import com.ixdaro.tech.core.internal.collections.impl.StreamUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

public abstract class ADatabaseRetrieval extends ASubTask<IDatabaseRetrievalResult>
    implements IDatabaseRetrieval {

  /** The partition index. */
  protected final int partition;

  /** The delegate. */
  protected final ActivePivotAggregatesRetriever retriever;

  /** The array containing all the Retrievals on each partition. */
  protected final ADatabaseRetrieval[] retrievals;

  /** The stop boolean, shared across all partitions */
  final AtomicBoolean stopped;

  /** A boolean flag that tells if the execution of the plan has started. */
  protected final AtomicBoolean executionFlag;

  /** Used to determine if the result of the task is completed or not. */
  protected final AtomicBoolean completionFlag = new AtomicBoolean(false);

  /** Result size in number of values. */
  protected int resultSize = -1;

  /**
   * Creates a database retrieval for one partition.
   *
   * @param parent The task whose root parent becomes the root parent of this retrieval.
   * @param partition {@link #partition}.
   * @param retriever {@link #retriever}.
   * @param partRetrievals {@link #retrievals}.
   * @param executionFlag {@link #executionFlag}.
   * @param stoppedFlag holds whether the taskSet was stopped.
   */
  protected ADatabaseRetrieval(
      ISubTask<?> parent,
      int partition,
      ActivePivotAggregatesRetriever retriever,
      ADatabaseRetrieval[] partRetrievals,
      AtomicBoolean executionFlag,
      AtomicBoolean stoppedFlag) {
    // The retrieval is attached to the root parent of the given task rather than to the task
    // itself; other parents are added later through addParentRetrieval.
    super(parent.getRootParent());
    this.partition = partition;
    this.retriever = retriever;
    this.retrievals = partRetrievals;
    this.stopped = stoppedFlag;
    this.executionFlag = executionFlag;
  }

  @Override
  public IDatabaseRetrievalResult getRawResult() {
    return this.retriever.readPartitionedDatabaseResults(this.getRequest(), this.partition).get();
  }

  @Override
  public void setRawResult(IDatabaseRetrievalResult result) {
    this.retriever.writePartitionedDatabaseResults(this.getRequest(), this.partition, result);
  }

  @Override
  public int getResultSize() {
    return this.resultSize;
  }

  /**
   * This method is called once this ADatabaseRetrieval task has been identified as a child of the
   * given parent task. In such a case, we should keep the relation in a symmetrical way.
   *
   * @param parent The task that identified this one as a child.
   */
  public void addParentRetrieval(ISubTask<?> parent) {
    // The root parent is already linked by the constructor, so it is not added a second time.
    if (parent == this.rootParent) {
      return;
    }

    this.addParent(parent);
    // keep the relation symmetrical
    parent.addChild(this);
  }

  /**
   * Discards the result of this retrieval for the requested measures that this retrieval
   * computes.
   */
  @Override
  public void discardResult(
      final Collection<IAggregatesRetrievalDescription> requestedMeasures,
      boolean throwOnNullResult) {
    // Only the throwing mode is supported: database results are never expected to be null after
    // completion.
    assert throwOnNullResult
        : "Database Retrievals are not expected to"
            + "support handling of null (different from EMPTY) results after completion."
            + "This is a blanket exception that should not be reached.";
    final Collection<? extends IMeasureMember> measures = Arrays.asList(this.getMeasures());
    // Only requested measures that this retrieval actually computes are discarded, so measures
    // owned by other retrievals sharing the request stay in place.
    final Collection<? extends IMeasureMember> validMeasures =
        requestedMeasures.stream()
            .flatMap(retrievalEntry -> retrievalEntry.getMeasures().stream())
            .filter(measures::contains)
            .collect(Collectors.toList());

    this.retriever.safelyDiscardDatabaseResult(validMeasures, this.getRequest(), this.partition);
  }

  @Override
  public final void complete() throws Throwable {
    // The result must be completed before its size is computed, since the size is read from the
    // stored raw result.
    this.completeResult();

    computeResultSize();

    // Check database retrievals do not have child retrievals
    assert StreamUtil.filter(this.getChildren().stream(), IRetrieval.class).findAny().isEmpty()
        : "Database retrievals are not supposed to have child retrievals";
  }

  protected void computeResultSize() {
    // Sizes are computed only on request; otherwise resultSize stays at -1, meaning unknown.
    if (this.retriever.needsResultSizes()) {
      IDatabaseRetrievalResult databaseResult = this.getRawResult();
      // A null or empty result counts as 0 points, for example a partition with no matching facts.
      this.resultSize =
          (databaseResult == null) || databaseResult.isEmpty()
              ? 0
              : databaseResult.getStore().getPoints().size();
    }
  }

  public abstract IAggregatedMeasure[] getMeasures();

  /**
   * Actually completes the task.
   *
   * @throws Throwable Exception encountered.
   */
  protected abstract void completeResult() throws Throwable;
}
