package com.ixdaro.activepivot.core.intf.internal.query.aggregates;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IOlapElement;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalDescription;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IIterableAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.cellset.IInternalAggregatesRetrievalResult;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A retrieval that aggregates the value of a measure with/without corresponding tuples into
 * locations.
 */
public interface IAggregatesRetrieval
    extends IRetrieval,
        IScopedAggregatesRetrievalDescription,
        ISubTask<IInternalAggregatesRetrievalResult> {

  /**
   * Sentinel partition value, meaning the retrieval is not tied to a single partition.
   */
  int NO_PARTITION = -1;

  /**
   * True if the retrieval can be executed by a composable aggregate retrieval rather than a list of
   * contributing aggregate retrievals.
   */
  boolean isPrimitiveRetrieval();

  /**
   * True if the retrieval will be the last one to be executed (in the "usual" case of a forward
   * traversal).
   */
  boolean isTopLevel();

  /**
   * Accessor to the result of the retrieval once it has been processed by the Internal Active Pivot
   * Aggregates Retriever.
   *
   * @return the result of the retrieval
   */
  IInternalAggregatesRetrievalResult getResult();

  /**
   * Adds a dependent retrieval: the given retrieval that needs the result holder created by this
   * {@link IAggregatesRetrieval}.
   */
  void addParentRetrieval(ISubTask<?> dependent);

  /**
   * Remove a dependent retrieval: the given retrieval that do not need anymore the result holder
   * created by this {@link IAggregatesRetrieval}.
   */
  void removeParentRetrieval(ISubTask<?> dependent);

  /**
   * Build and execute a {@link IAggregateRetrievalInfo} responding to the specific constraints of
   * this ExecutionPlan.
   *
   * @param stamp Cache Stamp provenance of all the children.
   * @return the result of the built retrieval.
   */
  @Override
  IAggregateRetrievalInfo buildRetrieval(
      int measureIndex, int locationIndex, long stamp);

  /** Returns the execution plan used to create this retrieval. */
  IExecutionPlan getExecutionPlan();

  /**
   * Returns the set of contributing {@link IAggregatesRetrieval} among the nested children of this
   * retrieval.
   */
  Set<IAggregatesRetrieval> getContributingChildren();

  /**
   * A set of optional subtasks.
   *
   * <p>These subtasks won't necessarily be part of the execution of this task if discarded by an
   * alternative subtask, but they are kept because they are not opposed to any parent {@link
   * IAggregatesRetrieval} and should be executed.
   */
  Collection<? extends IAggregatesRetrieval> getSubtaskRetrievals();

  /**
   * For printing, the nested retrievals are the optional subtask retrievals.
   */
  @Override
  default Collection<? extends IRetrieval> getSubtaskRetrievalsToPrint() {
    return getSubtaskRetrievals();
  }

  /**
   * For printing, an aggregates retrieval stands for itself.
   */
  @Override
  default IAggregatesRetrieval getRetrievalToPrint() {
    return this;
  }

  /**
   * Recursively mark the children to be discarded later. It will go down into this subtask and
   * called again on the contributing child retrievals (and only them because the discarded branch
   * won't be executed).
   */
  void safelyDiscardChildren();

  /**
   * Returns the retrieval descriptions of the measures this retrieval depends on.
   */
  Set<IAggregatesRetrievalDescription> getMeasureDependencies();

  /**
   * Disables the discarding of the result.
   * There is no undo.
   */
  void disableDiscarding();

  /**
   * {@inheritDoc}
   *
   * @implNote Explicitly multiplies the number of locations by the number of measures. It's
   *     possible that the optimization choose to compact these measures to a single
   *     PostProcessedMeasure. In this case, this computation will be wrong.
   */
  @Override
  default int getResultSize() {
    // Only measure names are passed on, because the size is computed from the result and the list
    // of names. For example, 10 locations and 3 measures give 30.
    final List<String> measuresAsString =
        getMeasures().stream().map(IOlapElement::getName).toList();
    return IIterableAggregatesRetrievalResult.computeSize(getResult(), measuresAsString);
  }

  /** Collects the subtask retrievals of the given root and their contributing children. */
  static Set<IAggregatesRetrieval> collectContributingChildren(IAggregatesRetrieval root) {
    // A set is used because the same retrieval can be a subtask of the root and also a
    // contributing child of another subtask, and it must be counted once.
    final Set<IAggregatesRetrieval> childrenRetrieval = new HashSet<>();
    for (final IAggregatesRetrieval subtask : root.getSubtaskRetrievals()) {
      childrenRetrieval.add(subtask);
      final Set<IAggregatesRetrieval> contributingChildren = subtask.getContributingChildren();
      // Children are collected one level deep only: the contributing children of the root's
      // subtasks are added, but not their own descendants.
      if (!contributingChildren.isEmpty()) {
        childrenRetrieval.addAll(contributingChildren);
      }
    }
    return childrenRetrieval;
  }

  /**
   * Returns the partition of this retrieval, or NO_PARTITION when it has none.
   */
  int getPartition();

  void startElapsedTimer();
}
