/*
 * Stands in for a parent aggregates retrieval as a subtask of the same root task, reading
 * location, filter, measures, execution plan, result, timing and measure dependencies straight
 * from that parent, so it keeps no result or timer of its own. The constructor links it to the
 * parent in both directions, and the parent stays its only parent. A child subtask is recorded
 * once through setFirstCompletedChild, and getFirstResult then returns that child's result. Calls
 * that would add another parent, remove the parent, start a timer or ask for a result size throw
 * instead.
 */
package com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl;

import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.impl.AAggregatesRetrieval;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.impl.AggregateRetrievalInfo;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.impl.ExecutionGraphPrinter;
import com.ixdaro.activepivot.core.impl.internal.query.scheduling.ASubTask;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalDescription;
import com.ixdaro.activepivot.core.intf.internal.cellset.IInternalAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAggregateRetrievalInfo;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAggregatesRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IExecutionPlan;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IFirstCompletedChildSubTask;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.ISubTask;
import com.ixdaro.tech.core.internal.collections.impl.StreamUtil;

import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

/**
 * Base {@link IAggregatesRetrieval} sharing the location, measures and result of its parent
 * retrieval.
 *
 * @param <ParentT> The type of the parent of this retrieval.
 */
public abstract class ARangeSharingAggregatesRetrieval<ParentT extends IAggregatesRetrieval>
  extends ASubTask<IInternalAggregatesRetrievalResult>
  implements IAggregatesRetrieval, IFirstCompletedChildSubTask<IInternalAggregatesRetrievalResult> {

  /**
   * Used only by handleNonRetrievalSubTask to warn about unexpected subtask kinds.
   */
  private static final Logger logger =
      Logger.getLogger(ARangeSharingAggregatesRetrieval.class.getName());

  /**
   * The retrieval whose state is read through; fixed at construction and the only object
   * addParentRetrieval accepts.
   */
  protected final ParentT parent;

  /**
   * Empty until the first child is recorded, then never replaced.
   */
  protected final AtomicReference<ISubTask<?>> firstCompletedChild = new AtomicReference<>();

  /**
   * The superclass receives the parent's root task, and addParent plus parent.addChild register
   * the dependency from both sides.
   */
  protected ARangeSharingAggregatesRetrieval(final ParentT parent) {
    super(parent.getRootParent());
    this.parent = parent;
    addParent(parent);
    parent.addChild(this);
  }

  @Override
  public void complete() {
    // there is nothing to do here
  }

  @Override
  public boolean isTopLevel() {
    return false;
  }

  @Override
  public void setFirstCompletedChild(final ISubTask<?> firstCompletedChild) {
    // compareAndSet from null makes this a one-time write even under concurrent calls: a second
    // child reporting completion gets an IllegalStateException rather than overwriting the first.
    if (!this.firstCompletedChild.compareAndSet(null, firstCompletedChild)) {
      throw new IllegalStateException("The first completed child has already been set");
    }
  }

  @Override
  public IScopeLocation getLocation() {
    return parent.getLocation();
  }

  @Override
  public ICubeFilter getFilter() {
    return parent.getFilter();
  }

  @Override
  public Collection<? extends IMeasureMember> getMeasures() {
    return parent.getMeasures();
  }

  @Override
  public IExecutionPlan getExecutionPlan() {
    return parent.getExecutionPlan();
  }

  @Override
  public IInternalAggregatesRetrievalResult getResult() {
    // This is the parent's result, not the first completed child's; getFirstResult reads the child
    // instead.
    return parent.getResult();
  }

  @Override
  public long getStartTime() {
    return parent.getStartTime();
  }

  @Override
  public long getElapsedTime() {
    return parent.getElapsedTime();
  }

  @Override
  public Set<IAggregatesRetrievalDescription> getMeasureDependencies() {
    return parent.getMeasureDependencies();
  }

  /**
   * This completer has only one parent and can't have a different parent.
   */
  @Override
  public void addParentRetrieval(final ISubTask<?> parent) {

    // Identity comparison: passing the same parent object again does nothing, while any other
    // object, even an equal one, throws.
    if (this.parent != parent) {
      throw new UnsupportedOperationException(
          "Dependency completer must have only one parent. Received: " + parent);
    }
  }

  /**
   * This completer has only one permanent parent and can't have its parent removed.
   */
  @Override
  public void removeParentRetrieval(final ISubTask<?> parent) {
    throw new UnsupportedOperationException(
        "Dependency completer must have only one permanent parent. Received: " + parent);
  }

  @Override
  public int getResultSize() {
    throw new IllegalStateException(
        "Fetching the result size should not be called on the dependency completer");
  }

  @Override
  public void safelyDiscardChildren() {
    // only retrieval children can be discarded
    Collection<IAggregatesRetrievalDescription> requestedMeasures = getMeasureDependencies();
    // Only children that are IRetrieval are asked to discard, using the parent's measure
    // dependencies and false so that a null result does not throw.
    StreamUtil.filter(getChildren().stream(), IRetrieval.class)
        .forEach(c -> c.discardResult(requestedMeasures, false));
  }

  @Override
  public void discardResult(
      final Collection<IAggregatesRetrievalDescription> requestedMeasures,
      final boolean throwOnNullResult) {
    // Only results of its underlying retrievals can be discarded.
  }

  @Override
  public IAggregateRetrievalInfo buildRetrieval(
      final int id,
      final int filterId,
      final long executionStartTime) {
    return AggregateRetrievalInfo.buildRetrievalInfo(this, id, filterId, executionStartTime);
  }

  @Override
  public void printExecutionDetails(
      final StringBuilder sb,
      final int indentation,
      final long executionStartTime) {
    // Prints timing for every sibling of this subtask in the parent's plan; nothing is printed
    // when the plan returns null.
    final IAggregatesRetrieval[] siblings = this.parent.getExecutionPlan().getSiblings(this);
    if (siblings != null) {
      ExecutionGraphPrinter.printTimingDetails(siblings, sb, indentation, executionStartTime);
    }
  }

  @Override
  public boolean shouldBePrinted() {
    return true;
  }

  @Override
  public Set<IAggregatesRetrieval> getContributingChildren() {
    return IAggregatesRetrieval.collectContributingChildren(this);
  }

  @Override
  public Collection<IAggregatesRetrieval> getSubtaskRetrievals() {
    // Subtasks that are not retrievals are handed to handleNonRetrievalSubTask, which by default
    // logs a warning and which subclasses can override.
    return AAggregatesRetrieval.collectSubtaskRetrievals(this, this::handleNonRetrievalSubTask);
  }

  @Override
  public void disableDiscarding() {
    // Nothing to do, this completer takes care of discarding for itself.
  }

  @Override
  public int getPartition() {
    // A fixed -1 instead of a partition number.
    return -1;
  }

  @Override
  public void startElapsedTimer() {
    // the timer is managed by the parent
    throw new UnsupportedOperationException("RangeSharing does not manage its own timer");
  }

  /**
   * Called for each subtask that is not a retrieval; logs a warning.
   *
   * @param subTask the sub task
   */
  protected void handleNonRetrievalSubTask(final ISubTask<?> subTask) {
    // The supplier form builds the message only when a WARNING record is actually logged.
    logger.warning(
        () ->
            "getSubtaskRetrievals() called on "
                + this
                + " which has a non AAggregatesRetrieval subtask : "
                + subTask);
  }

  public IInternalAggregatesRetrievalResult getFirstResult() {
    // Throws NullPointerException with this message when called before any child has been recorded
    // by setFirstCompletedChild.
    final var nonNullResultRetrieval = Objects.requireNonNull(this.firstCompletedChild.get(), "Underlying retrieval not available yet");
    // Only an IAggregatesRetrieval child carries a result; any other recorded subtask is rejected
    // with an IllegalStateException.
    if (nonNullResultRetrieval instanceof IAggregatesRetrieval resultRetrieval) {
      return resultRetrieval.getResult();
    } else {
      throw new IllegalStateException("The first completed child of " + this + " is not an IAggregatesRetrieval: " + nonNullResultRetrieval);
    }
  }

  @Override
  public String toString() {
    // firstResult shows the AtomicReference itself, whose text is the recorded child or null.
    return "RangeSharingCompleter {parent=" + this.parent + ", firstResult=" + this.firstCompletedChild + ", location=" + this.getLocation() +
      ", filter=" + this.getFilter() + ", measures=" + this.getMeasures() + "}";
  }
}
