package com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl;

import com.ixdaro.activepivot.core.impl.internal.cellset.impl.PointListRetrievalResult;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.impl.AggregatesRetrievalDefinition;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.impl.APostProcessedRetrieval;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.impl.ExecutionPlan;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalDescription;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IIterableAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPartitionedPostProcessor;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessor;
import com.ixdaro.activepivot.core.intf.internal.cellset.ICompletablePostProcessedRetrievalResultWriter;
import com.ixdaro.activepivot.core.intf.internal.cellset.IInternalAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IPostProcessedMeasure;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.MeasureSignature;
import com.ixdaro.activepivot.core.intf.internal.logging.MessagesQueries;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAggregatesRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IInternalActivePivotAggreggatesRetriever;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IPostProcessedRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.ISubTask;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.util.ListUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import lombok.Setter;

/**
 * Retrieval that merges the result of {@link PostProcessedRetrieval post-processed retrievals}.
 */
public abstract class APostProcessedRetrievalMerger extends APostProcessedRetrieval
    implements IRetrievalMerger {

  /** Execution plan for the subtasks that need to be executed before. */
  protected final ExecutionPlan subPlan;

  /** Defines if the merged result was re-used in another later query. */
  @Setter protected boolean isUsed = false;

  protected APostProcessedRetrievalMerger(
      ISubTask<?> parent,
      ExecutionPlan executionPlan,
      IScopeLocation location,
      int partition,
      ExecutionPlan subPlan,
      IPostProcessedMeasure measure,
      IPostProcessor postProcessor) {
    super(parent, executionPlan, location, partition, measure, postProcessor);
    this.subPlan = subPlan;
  }

  @Override
  public Collection<IAggregatesRetrieval> getSubtaskRetrievalsToPrint() {
    return RetrievalMergerSubtasksToPrintUtil.getSubtaskRetrievalsToPrint(this);
  }

  @Override
  public IAggregatesRetrieval getRetrievalToPrint() {
    // A merger whose result was reused by a later query is printed as itself; otherwise an
    // equivalent sibling merger that was reused is printed in its place.
    if (this.isUsed) {
      return this;
    }
    IAggregatesRetrieval[] siblings = this.executionPlan.getSiblings(this);
    for (IAggregatesRetrieval retrieval : siblings) {
      if ((retrieval instanceof PostProcessedResultsMerger merger) && merger.isUsed) {
        return retrieval; // This retrieval is an equivalent to this one. We print it instead.
      }
    }
    return this;
  }

  @Override
  public Set<IAggregatesRetrievalDescription> getMeasureDependencies() {
    return Collections.singleton(
        new AggregatesRetrievalDefinition(this.location, this.executionPlan.getFilter(), measure));
  }

  @Override
  public Set<IAggregatesRetrieval> getContributingChildren() {
    // Children and their elapsed time are folded in only once, on the first call, so repeated
    // calls do not inflate elapsedTime.
    if (this.contributingChildren == null) {
      var children = super.getContributingChildren();

      // Update elapsed time to include the one of the children
      long childrenElapsedTime = 0;
      for (var child : children) {
        childrenElapsedTime += child.getElapsedTime();
      }
      this.elapsedTime += childrenElapsedTime;

      this.contributingChildren = children;
    }

    // As we merge complete point lists of underlying sub-tasks, we do not consider them as
    // contributors (so not count their elapsed times twice).
    return Collections.emptySet();
  }

  @Override
  public void setSharedResultBetweenPlans() {
    List<IAggregatesRetrieval> taskWithResults = getMergedRetrievalsWithNonNullResults();
    // This is meant to be called only on the single-result path, where exactly one sub-task holds
    // values for the measure.
    assert taskWithResults.size() == 1;
    IAggregatesRetrieval subRet = taskWithResults.get(0);
    // The measure's result is shared between this plan and the sub plan, keyed by this merger's
    // partition on one side and the contributing sub-task's partition on the other.
    ExecutionPlan.mergeHolder(
        Collections.singleton(this.measure),
        this.location,
        (ExecutionPlan) this.executionPlan,
        this.partition,
        this.subPlan,
        subRet.getPartition());
  }

  /**
   * Collects, in partition order, the sub-task retrievals to merge that have a result for the
   * measure.
   *
   * @return the retrievals with a non-null result
   */
  protected List<IAggregatesRetrieval> getMergedRetrievalsWithNonNullResults() {
    Collection<IAggregatesRetrieval> subtaskRetrievals = getSubtaskRetrievals();
    List<IAggregatesRetrieval> sortedRetrievals = ListUtil.asList(subtaskRetrievals);
    // Sorting by partition keeps the order of contributions deterministic, matching the order used
    // when results are written.
    sortedRetrievals.sort(Comparator.comparingInt(IAggregatesRetrieval::getPartition));
    List<IAggregatesRetrieval> taskWithResults = new ArrayList<>();
    for (IAggregatesRetrieval retr : sortedRetrievals) {
      if ((retr != null) && this.shouldBeMerged(retr)) {
        IAggregatesRetrievalResult partResult = retr.getResult();
        if (partResult != null && partResult.hasValuesForMeasure(this.measure.getName())) {
          taskWithResults.add(retr);
        }
      }
    }
    return taskWithResults;
  }

  /**
   * Result merger for post-processed retrievals.
   */
  public static class PostProcessedResultsMerger extends APostProcessedRetrievalMerger {

    /** Class Logger. */
    private static final Logger LOGGER =
        MessagesQueries.getLogger(PostProcessedResultsMerger.class);

    /**
     * Merger of the different queries being executed using the same post-post-processing.
     *
     * @param parent {@link #parent}
     * @param location {@link #location}
     * @param executionPlan {@link #executionPlan}
     * @param partition {@link #partition}
     * @param subPlan {@link #subPlan}
     * @param measure {@link #measure}
     * @param postProcessor {@link #postProcessor}
     */
    public PostProcessedResultsMerger(
        ISubTask<?> parent,
        IScopeLocation location,
        ExecutionPlan executionPlan,
        int partition,
        ExecutionPlan subPlan,
        IPostProcessedMeasure measure,
        IPostProcessor postProcessor) {
      super(parent, executionPlan, location, partition, subPlan, measure, postProcessor);
    }

    @Override
    public boolean shouldBeMerged(IAggregatesRetrieval retrieval) {
      // Post-processed children are expected to share this merger's scope and measure; only such
      // children are merged.
      assert !(retrieval instanceof IPostProcessedRetrieval postProcessedRetrieval)
          || (retrieval.getLocation().getScope().equals(this.location.getScope())
              && postProcessedRetrieval.getMeasure().equals(getMeasure()));
      return retrieval instanceof IPostProcessedRetrieval;
    }

    /**
     * Merges the point lists of the different measures and store the result in the cache using the
     * delegate.
     */
    @Override
    protected void completeResult() throws Throwable {
      // The fence is released in the finally block, so it is given back even when the reduction
      // throws.
      Object fence = this.acquireFence();

      try {
        this.startElapsedTimer();

        ICompletablePostProcessedRetrievalResultWriter writer =
            this.executionPlan.createPostProcessedResultWriter(this, this.partition);

        Collection<IAggregatesRetrieval> subtaskRetrievals = getSubtaskRetrievals();

        // Sort the sub-tasks such that results are written in partition order.
        List<IAggregatesRetrieval> sortedRetrievals = ListUtil.asList(subtaskRetrievals);
        sortedRetrievals.sort(Comparator.comparingInt(IAggregatesRetrieval::getPartition));

        // Collect non-null sub-tasks
        List<IAggregatesRetrievalResult> taskWithResults = new ArrayList<>();
        for (IAggregatesRetrieval retr : sortedRetrievals) {
          if ((retr != null) && this.shouldBeMerged(retr)) {
            // Get the result after elapsed timing started.
            IAggregatesRetrievalResult partResult = retr.getResult();
            if (partResult != null
                && partResult.hasValuesForMeasure(this.measure.getName())) {
              taskWithResults.add(partResult);
            }
          }
        }

        int numPartialResults = taskWithResults.size();
        // With exactly one contributor, its result is passed through without a reduction, so a
        // post-processor that cannot reduce still works.
        if (numPartialResults == 1) {
          // Optimization when non-null sub-tasks results is equal to 1:
          // Pass through to the single retrieval to get its result.
          writer.contribute(taskWithResults.get(0));
          writer.complete();

          // Holder the value of the aggregated measure in the sub plan in case it is reused.
          this.setSharedResultBetweenPlans();
        } else if (numPartialResults > 1) {
          // Several retrievals: reduction to be done.
          if (this.postProcessor instanceof IPartitionedPostProcessor pp) {
            // Apply post processor by reducing the different sub-query results.
            pp.reduce(this.location, taskWithResults, writer);
            this.setRawResult(writer.complete());
          } else {
            // Something went wrong, some retrievals have been accumulated but post-processor can not
            // handle it.
            LOGGER.info(
                String.format(
                    "Several post processed retrievals were received but the"
                        + " underlying post processor %s does not implement %s."
                        + " Scope locations of the received retrievals: %s.",
                    this.postProcessor,
                    IPartitionedPostProcessor.class.getSimpleName(),
                    taskWithResults.stream()
                        .map(IIterableAggregatesRetrievalResult::getLocation)
                        .toList()));
            throw new IxdaRoRuntimeException(
                String.format(
                    "Several post processed retrievals were received but the"
                        + " underlying post processor %s does not implement %s."
                        + " Number of received retrievals: %s.",
                    this.postProcessor,
                    IPartitionedPostProcessor.class.getSimpleName(),
                    numPartialResults));
          }
        } else if (numPartialResults == 0) {
          // We still want to add a measure to the result to be consistent with the query.
          PointListRetrievalResult result = (PointListRetrievalResult) this.getRawResult();
          if (!result.getMeasures().contains(this.measure.getName())) {
            MeasureSignature measureSignature = MeasureSignature.from(this.measure);
            result.addAdditionalMeasure(measureSignature, result.createResultColumn(measureSignature));
          }
        }
      } finally {
        // stop the timer here
        this.stopElapsedTimer();
        this.releaseFence(fence);
      }
    }

    protected IInternalActivePivotAggreggatesRetriever getRetriever() {
      return this.executionPlan.getRetriever();
    }
  }

  /**
   * Retrieval merger that merges nothing: its sub-task retrievals are not expected to hold any
   * result, since no corresponding partition was found for them.
   */
  public static class NoCorrespondingPartitionPostProcessedResultsMerger
      extends PostProcessedResultsMerger {

    /**
     * Merger of the different queries being executed using the same post-post-processing.
     *
     * @param parent {@link #parent}
     * @param location {@link #location}
     * @param executionPlan {@link #executionPlan}
     * @param partition {@link #partition}
     * @param subPlan {@link #subPlan}
     * @param measure {@link #measure}
     * @param postProcessor {@link #postProcessor}
     */
    public NoCorrespondingPartitionPostProcessedResultsMerger(
        ISubTask<?> parent,
        IScopeLocation location,
        ExecutionPlan executionPlan,
        int partition,
        ExecutionPlan subPlan,
        IPostProcessedMeasure measure,
        IPostProcessor postProcessor) {
      super(parent, location, executionPlan, partition, subPlan, measure, postProcessor);
    }

    @Override
    public boolean shouldBeMerged(IAggregatesRetrieval retrieval) {
      // Nothing is ever merged here, so any data under this merger has no partition to go to.
      return false;
    }

    /**
     * Merges nothing, and checks that no sub-task retrieval holds a non-empty result that would
     * be lost.
     */
    @Override
    protected void completeResult() throws Throwable {
      for (IAggregatesRetrieval retr : getSubtaskRetrievals()) {
        if (retr != null) {
          IInternalAggregatesRetrievalResult partResult = retr.getResult();
          // A non-empty sub-task result means data would be silently dropped, so it fails instead;
          // null or empty results are accepted.
          if (partResult != null && !partResult.isEmpty()) {
            // Something went wrong, some results have been accumulated but it is not referenced.
            throw new IllegalStateException(
                String.format(
                    "A partial post-processed retrieval %s could not be merged"
                        + " because its corresponding partition (computed as %s) was"
                        + " not found in the parent execution plan  %s.",
                    retr, this.partition, this.subPlan));
          }
        }
      }
    }
  }
}
