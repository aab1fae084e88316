/*
 * A primitive retrieval whose result is the merge of its subtasks' results. At completion each
 * subtask result is restricted to this merger's measures, and the execution plan merges the list
 * by copy. When no measure is requested, the raw result is set to null. Measure changes are pushed
 * down to every non-null subtask. shouldBeMerged accepts every retrieval, which lets the print
 * helper collapse no-op subtasks and subtasks with the same partial providers.
 */
package com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl;

import com.ixdaro.activepivot.core.impl.internal.query.aggregates.impl.AggregatesRetrievalDefinition;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.impl.APrimitiveAggregatesRetrieval;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.impl.ExecutionPlan;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.location.IHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalDescription;
import com.ixdaro.activepivot.core.intf.internal.cellset.IInternalAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAggregatesRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IPrimitiveRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.ISubTask;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/** Retrieves its values by merging the results of its subtasks. */
public class ShardedPrimitiveRetrievalMerger extends APrimitiveAggregatesRetrieval
    implements IRetrievalMerger {

  /** Hierarchical mapping of this retrieval. */
  protected final IHierarchicalMapping mapping;

  /**
   * Constructor.
   *
   * @param parent Parent RetrievalTask that requested this subtask
   * @param executionPlan Parent execution plan
   * @param location Location
   * @param partition Partition
   * @param mapping See {@link #mapping}
   */
  public ShardedPrimitiveRetrievalMerger(
      ISubTask<?> parent,
      ExecutionPlan executionPlan,
      IScopeLocation location,
      int partition,
      IHierarchicalMapping mapping) {
    super(parent, executionPlan, location, partition);
    this.mapping = mapping;
  }

  @Override
  protected void completeResult() throws Throwable {
    startElapsedTimer();
    // With no measures there is nothing to merge, and the raw result is left null.
    if (this.getMeasures().isEmpty()) {
      setRawResult(null);
    } else {
      // Restricting each result first keeps any measures a subtask holds beyond these out of the
      // merge.
      List<IInternalAggregatesRetrievalResult> resultsToMerge =
          getSubtaskRetrievals().stream()
              .map(r -> r.getResult().restrictToMeasures(this.getMeasures()))
              .toList();
      // The field is typed as the interface, so a cast is needed to reach the merge method; the
      // constructor only accepts ExecutionPlan.
      final IInternalAggregatesRetrievalResult result =
          ((ExecutionPlan) this.executionPlan).mergePrimitiveResultsByCopy(resultsToMerge);
      setRawResult(result);
    }
  }

  @Override
  public IHierarchicalMapping getHierarchicalMapping() {
    return this.mapping;
  }

  @Override
  public boolean addMeasures(Collection<? extends IMeasureMember> measures) {
    boolean changed = super.addMeasures(measures);
    Collection<IAggregatesRetrieval> subtaskRetrievals = this.getSubtaskRetrievals();
    for (final IAggregatesRetrieval subtaskRetr : subtaskRetrievals) {
      if (subtaskRetr != null) {
        // With |=, the result is true when the merger or any subtask gained a measure. The cast
        // needs every subtask to be a primitive retrieval.
        changed |= ((IPrimitiveRetrieval) subtaskRetr).addMeasures(measures);
      }
    }
    return changed;
  }

  @Override
  public void clearMeasures() {
    super.clearMeasures();
    Collection<IAggregatesRetrieval> subtaskRetrievals = this.getSubtaskRetrievals();
    for (final IAggregatesRetrieval subtaskRetr : subtaskRetrievals) {
      if (subtaskRetr != null) {
        ((IPrimitiveRetrieval) subtaskRetr).clearMeasures();
      }
    }
  }

  @Override
  public Collection<IAggregatesRetrieval> getSubtaskRetrievalsToPrint() {
    // Because shouldBeMerged is always true, only the first no-op subtask is kept, and only the
    // first subtask for each set of partial-provider names.
    return RetrievalMergerSubtasksToPrintUtil.getSubtaskRetrievalsToPrint(this);
  }

  @Override
  public Set<IAggregatesRetrievalDescription> getMeasureDependencies() {
    return Collections.singleton(
        new AggregatesRetrievalDefinition(location, executionPlan.getFilter(), measures));
  }

  @Override
  public Set<IAggregatesRetrieval> getContributingChildren() {
    // While contributingChildren is still null, the children's elapsed times are added into this
    // merger's own time.
    if (this.contributingChildren == null) {
      Set<IAggregatesRetrieval> children = super.getContributingChildren();
      long childrenElapsedTime = 0L;
      for (IAggregatesRetrieval child : children) {
        childrenElapsedTime += child.getElapsedTime();
      }
      this.elapsedTime += childrenElapsedTime;
    }
    // An empty set is always returned, so the children's work is reported through this merger's
    // elapsed time instead.
    return Collections.emptySet();
  }

  @Override
  public boolean shouldBeMerged(IAggregatesRetrieval retrieval) {
    return true;
  }

  @Override
  public void setSharedResultBetweenPlans() {
    // Result sharing between plans is rejected for mergers.
    throw new IllegalStateException("Should not be called on a merger.");
  }
}
