package com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl;

import com.ixdaro.activepivot.core.impl.internal.query.aggregates.impl.ActivePivotAggregatesRetriever;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.impl.AggregatesRetrievalDefinition;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.impl.APostProcessedRetrieval;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.impl.RetrievalResultHolder;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalDescription;
import com.ixdaro.activepivot.core.intf.api.postprocessing.ILinearPostProcessor;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessor;
import com.ixdaro.activepivot.core.intf.internal.cellset.ICompletablePostProcessedRetrievalResultWriter;
import com.ixdaro.activepivot.core.intf.internal.cellset.IInternalAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IPostProcessedMeasure;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.MeasureSignature;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAggregatesRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IExecutionPlan;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IPostProcessedRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.ISubTask;
import com.ixdaro.tech.core.internal.collections.impl.StreamUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;

/**
 * {@link APostProcessedRetrieval post-processed retrieval} for {@link ILinearPostProcessor linear
 * post-processors} performing range sharing optimizations.
 *
 * @see ARangeSharingAggregatesRetrieval
 */
public class RangeSharingLinearPostProcessorAggregatesRetrieval extends APostProcessedRetrieval {

  /** The aggregates retriever needed for range sharing. */
  protected final ActivePivotAggregatesRetriever retriever;

  /** {@link PostProcessorDependencyCompleter} for this retrieval. */
  @Getter
  protected final PostProcessorDependencyCompleter dependencyCompleter;

  /**
   * Constructor.
   *
   * @param parent parent RetrievalTask that requested this task
   * @param executionPlan execution plan
   * @param partitionId partition
   * @param location location
   * @param measure measure
   * @param postProcessor post-processor
   * @param retriever Aggregates retriever
   */
  public RangeSharingLinearPostProcessorAggregatesRetrieval(
      ISubTask<?> parent,
      IExecutionPlan executionPlan,
      int partitionId,
      IScopeLocation location,
      IPostProcessedMeasure measure,
      ILinearPostProcessor postProcessor,
      ActivePivotAggregatesRetriever retriever) {
    // The completer is built after super() returns, so it receives a fully initialised parent to
    // delegate measure and post-processor lookups to.
    super(parent, executionPlan, location, partitionId, measure, postProcessor);

    this.retriever = retriever;
    this.dependencyCompleter = new PostProcessorDependencyCompleter(this);
  }

  @Override
  public Set<IAggregatesRetrieval> getContributingChildren() {
    // Only the completer is reported as contributing; the actual antecedent is whichever of its
    // children yields the first result.
    return Collections.singleton(this.dependencyCompleter);
  }

  @Override
  public Collection<IAggregatesRetrieval> getSubtaskRetrievals() {
    Collection<IAggregatesRetrieval> subtaskRetrievals = super.getSubtaskRetrievals();
    // Adds the completer's subtasks to the ones the base class reports, so the plan sees every
    // retrieval this one can depend on.
    subtaskRetrievals.addAll(this.dependencyCompleter.getSubtaskRetrievals());
    return subtaskRetrievals;
  }

  @Override
  public Collection<? extends IRetrieval> getSubtaskRetrievalsToPrint() {
    // Printing goes through the completer alone, so the plan display shows the candidate
    // antecedents rather than this wrapper's own list.
    return this.dependencyCompleter.getSubtaskRetrievalsToPrint();
  }

  @Override
  public Set<IAggregatesRetrievalDescription> getMeasureDependencies() {
    // One dependency per post-processed child of the completer, each at that child's location with
    // this measure and the plan filter; duplicates collapse in the set.
    return StreamUtil.filter(
            this.dependencyCompleter.getChildren().stream(), IPostProcessedRetrieval.class)
        .map(
            childRetrieval ->
                new AggregatesRetrievalDefinition(
                    childRetrieval.getLocation(), this.executionPlan.getFilter(), measure))
        .collect(Collectors.toSet());
  }

  @Override
  protected IInternalAggregatesRetrievalResult getEmptyResult() {
    return RetrievalResultHolder.createEmptyResult(executionPlan, getLocation(), getMeasures());
  }

  /**
   * Kept as a separate method so subclasses can route the reduced result to another writer.
   */
  protected ICompletablePostProcessedRetrievalResultWriter createPostProcessedResultWriter() {
    return this.executionPlan.createPostProcessedResultWriter(this, this.partition);
  }

  @Override
  protected void completeResult() throws Throwable {
    // Create a fence request : ensures the end of the calculation has not started
    final Object fence = acquireFence();

    try {
      startElapsedTimer();

      // A null or empty first result means no antecedent produced data, so the empty result is
      // published and the parent is not written to.
      IInternalAggregatesRetrievalResult firstResult = dependencyCompleter.getFirstResult();

      if (firstResult == null || firstResult.isEmpty()) {
        setRawResult(getEmptyResult());
      } else {
        IInternalAggregatesRetrievalResult reducedResult = reduce(firstResult);
        setRawResult(reducedResult);
        // Stopped before writing so the writer's contribute and complete are not counted in this
        // retrieval's elapsed time; the later call in finally covers the empty and failing paths.
        stopElapsedTimer();

        // Report the result to the parent
        ICompletablePostProcessedRetrievalResultWriter resultWriter =
            createPostProcessedResultWriter();
        resultWriter.contribute(reducedResult);
        resultWriter.complete();
      }
    } finally {
      // The fence is released in finally so an exception from reduce or the writer cannot leave
      // the calculation blocked.
      stopElapsedTimer();
      // Release the fence in order to allow calculation to continue
      releaseFence(fence);
    }
  }

  @Override
  public void safelyDiscardChildren() {
    super.safelyDiscardChildren();
    // The completer holds its own children, so they are discarded too; the base call alone would
    // not reach them.
    this.dependencyCompleter.safelyDiscardChildren();
  }

  /**
   * Reduces the found antecedent to the required location with the correct post-processor. Can be
   * overridden by subclasses.
   *
   * @param coveringLocationResult found antecedent
   * @return reduced results
   */
  protected IInternalAggregatesRetrievalResult reduce(
      final IInternalAggregatesRetrievalResult coveringLocationResult) {
    // The post-processor is cast because the constructor only accepts an ILinearPostProcessor.
    return coveringLocationResult.reduceLinearPostProcessedMeasure(
        this.location,
        MeasureSignature.from(this.measure),
        (ILinearPostProcessor) this.postProcessor);
  }

  /**
   * Completes the dependency on an antecedent by matching it to one of our children.
   *
   * <p>This dependency is only resolved during the actual execution, when the parent retrieval
   * completes its result.
   */
  public static class PostProcessorDependencyCompleter
      extends ARangeSharingAggregatesRetrieval<RangeSharingLinearPostProcessorAggregatesRetrieval>
      implements IPostProcessedRetrieval {

    /**
     * Constructor.
     *
     * @param parent Parent retrieval
     */
    public PostProcessorDependencyCompleter(
        RangeSharingLinearPostProcessorAggregatesRetrieval parent) {
      super(parent);
    }

    /**
     * Measures, measure and post-processor are all taken from the parent, so the completer always
     * describes the same computation as the retrieval it serves.
     */
    @Override
    public Collection<? extends IPostProcessedMeasure> getMeasures() {
      return this.parent.getMeasures();
    }

    @Override
    public IPostProcessedMeasure getMeasure() {
      return this.parent.getMeasure();
    }

    @Override
    public IPostProcessor getPostProcessor() {
      return this.parent.getPostProcessor();
    }
  }
}
