/*
 * A primitive retrieval that does not aggregate by itself. At completion it takes the first result
 * found by its PrimitiveDependencyCompleter, a result for a wider range, and reduces it to this
 * retrieval's location and measures. When no result is found, or the found result is empty, it
 * uses an empty result instead. The completer is built in the constructor and is the only
 * contributing child. It sends its measure, mapping, full-result and pool calls back to this
 * parent, so the two behave as one node. The measure set is fixed once the constructor returns,
 * and dependencies and printed subtasks are taken from the completer's children.
 */
package com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl;

import com.ixdaro.activepivot.core.impl.internal.query.aggregates.impl.AggregatesRetrievalDefinition;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.impl.APrimitiveAggregatesRetrieval;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.location.IHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalDescription;
import com.ixdaro.activepivot.core.intf.internal.cellset.IInternalAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAggregatesRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IExecutionPlan;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IPrimitiveRetrieval;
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
 * Primitive aggregates retrieval that rely on range sharing to find previous results that cover
 * wider ranges.
 */
public class RangeSharingPrimitiveAggregatesRetrieval extends APrimitiveAggregatesRetrieval {

  /** Hierarchical mapping of this retrieval. */
  protected final IHierarchicalMapping hierarchicalMapping;
  /** Dependency completer for this retrieval. */
  @Getter protected final PrimitiveDependencyCompleter dependencyCompleter;

  /**
   * Constructor.
   *
   * @param parent parent/requester
   * @param location location
   * @param executionPlan parent execution plan
   * @param partition partition
   * @param measures measures to retrieve
   * @param hierarchicalMapping original aggregates request hierarchical mapping
   */
  public RangeSharingPrimitiveAggregatesRetrieval(
      ISubTask<?> parent,
      IScopeLocation location,
      IExecutionPlan executionPlan,
      int partition,
      Collection<? extends IMeasureMember> measures,
      IHierarchicalMapping hierarchicalMapping) {
    super(parent, executionPlan, location, partition);
    this.hierarchicalMapping = hierarchicalMapping;
    // The completer receives this as its parent, so its measure and mapping calls come back here.
    // The measures are then added to the inherited set directly rather than through addMeasures,
    // which would throw because the set is still empty.
    this.dependencyCompleter = new PrimitiveDependencyCompleter(this);
    this.measures.addAll(measures);
  }

  @Override
  public int getPreferredCompletionPoolId() {
    // The completer reports the same pool by delegation.
    return 0;
  }

  @Override
  public boolean addMeasures(Collection<? extends IMeasureMember> measures) {
    // We don't support changing the measures retrieved by a RangeSharingPrimitiveAggregatesRetrieval
    if (this.measures.containsAll(measures)) {
      return false;
    } else {
      throw new UnsupportedOperationException(
          "A range sharing primitive retrieval can only retrieve"
              + " the measures it was based on at creation time.");
    }
  }

  /**
   * The completer's clearMeasures delegates here, so it throws as well.
   */
  @Override
  public void clearMeasures() {
    // We don't support changing the measures retrieved by a RangeSharingPrimitiveAggregatesRetrieval
    throw new UnsupportedOperationException(
        "A range sharing primitive retrieval can only retrieve"
            + " the measures it was based on at creation time.");
  }

  @Override
  public IInternalAggregatesRetrievalResult getResult() {
    IInternalAggregatesRetrievalResult rawResult = this.getRawResult();
    // The raw result is restricted to this retrieval's measures on every call. A null raw result
    // gives null.
    return rawResult != null ? rawResult.restrictToMeasures(this.getMeasures()) : null;
  }

  @Override
  public IHierarchicalMapping getHierarchicalMapping() {
    return this.hierarchicalMapping;
  }

  @Override
  protected void completeResult() throws Throwable {
    this.startElapsedTimer();

    IInternalAggregatesRetrievalResult firstResult = dependencyCompleter.getFirstResult();

    // A missing antecedent and an empty one are handled the same way.
    if (firstResult == null || firstResult.isEmpty()) {
      setRawResult(getEmptyResult());
    } else {
      // reduce maps the wider result onto this location and this measure set.
      setRawResult(reduce(firstResult));
    }
  }

  @Override
  public Set<IAggregatesRetrievalDescription> getMeasureDependencies() {
    // Only completer children that are primitive retrievals count. Each one gives a definition
    // built from its own location, the plan filter and this retrieval's measures, and equal
    // definitions collapse in the set.
    return StreamUtil.filter(dependencyCompleter.getChildren().stream(), IPrimitiveRetrieval.class)
        .map(
            childRetrieval ->
                new AggregatesRetrievalDefinition(
                    childRetrieval.getLocation(), executionPlan.getFilter(), this.measures))
        .collect(Collectors.toSet());
  }

  /**
   * Reduces the found antecedent to the requested location & measures.
   *
   * @param coveringLocationResult found antecedent
   * @return reduced results
   */
  private IInternalAggregatesRetrievalResult reduce(
      final IInternalAggregatesRetrievalResult coveringLocationResult) {
    return coveringLocationResult.reducePrimitiveMeasures(this.getLocation(), this.getMeasures());
  }

  @Override
  public Set<IAggregatesRetrieval> getContributingChildren() {
    return Collections.singleton(this.dependencyCompleter);
  }

  @Override
  public Collection<IAggregatesRetrieval> getSubtaskRetrievals() {
    // Adding the completer's subtasks lets any walk over subtasks reach the retrievals the
    // antecedent match depends on.
    Collection<IAggregatesRetrieval> subtaskRetrievals = super.getSubtaskRetrievals();
    subtaskRetrievals.addAll(this.dependencyCompleter.getSubtaskRetrievals());
    return subtaskRetrievals;
  }

  @Override
  public Collection<? extends IRetrieval> getSubtaskRetrievalsToPrint() {
    // Only the completer's subtasks are printed, not the inherited ones.
    return dependencyCompleter.getSubtaskRetrievalsToPrint();
  }

  @Override
  public void safelyDiscardChildren() {
    super.safelyDiscardChildren();
    // Discarding also reaches the completer's children, which super does not hold.
    this.dependencyCompleter.safelyDiscardChildren();
  }

  /**
   * Completes the dependency on an antecedent by matching it to one of our children.
   *
   * <p>This dependency is only resolved during the actual execution, when the parent retrieval
   * completes its result.
   */
  public static class PrimitiveDependencyCompleter
      extends ARangeSharingAggregatesRetrieval<RangeSharingPrimitiveAggregatesRetrieval>
      implements IPrimitiveRetrieval {

    /**
     * Constructor.
     *
     * @param parent Parent retrieval
     */
    public PrimitiveDependencyCompleter(RangeSharingPrimitiveAggregatesRetrieval parent) {
      super(parent);
    }

    @Override
    public boolean addMeasures(Collection<? extends IMeasureMember> measures) {
      // Measure changes made through the completer follow the parent's fixed-measure rule.
      return this.parent.addMeasures(measures);
    }

    @Override
    public void clearMeasures() {
      this.parent.clearMeasures();
    }

    @Override
    public IInternalAggregatesRetrievalResult getFullResult() {
      return this.parent.getFullResult();
    }

    @Override
    public IHierarchicalMapping getHierarchicalMapping() {
      return this.parent.getHierarchicalMapping();
    }

    @Override
    public int getPreferredCompletionPoolId() {
      return this.parent.getPreferredCompletionPoolId();
    }
  }
}
