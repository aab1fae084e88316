package com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl;

import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAggregatesRetrieval;

import java.util.Objects;

/**
 * Basic wrapper for {@link IAggregatesRetrieval retrievals} that properly implements {@link
 * #equals(Object)} and {@link #hashCode()}.
 *
 * <p>Two {@link RetrievalKey}s are considered equal when they have the same retrieval class,
 * location, measures and execution plan.
 */
public class RetrievalKey {

  /** Retrieval wrapped by this key. */
  protected final IAggregatesRetrieval retrieval;

  /**
   * Constructor.
   *
   * @param retrieval Retrieval
   */
  public RetrievalKey(IAggregatesRetrieval retrieval) {
    this.retrieval = retrieval;
  }

  @Override
  public int hashCode() {
    // Combines location, measures and partitioning with the usual 31-based fold, e.g. hashes 1, 2,
    // 3 give ((31 + 1) * 31 + 2) * 31 + 3 = 30817.
    final int prime = 31;
    int result = 1;
    result = prime * result + Objects.hashCode(this.retrieval.getLocation());
    result = prime * result + Objects.hashCode(this.retrieval.getMeasures());
    // Hashes only the partitioning while equals compares the whole execution plan; this stays
    // consistent as long as equal plans have equal partitionings.
    result = prime * result + Objects.hashCode(this.retrieval.getExecutionPlan().getPartitioning());
    return result;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    RetrievalKey that = (RetrievalKey) o;
    // Retrieval types must match exactly, so a primitive and a merger at the same location with
    // the same measures stay distinct keys.
    if (!Objects.equals(this.retrieval.getClass(), that.retrieval.getClass())) {
      return false;
    }
    if (!Objects.equals(this.retrieval.getLocation(), that.retrieval.getLocation())) {
      return false;
    }
    if (!Objects.equals(this.retrieval.getMeasures(), that.retrieval.getMeasures())) {
      return false;
    }
    if (!Objects.equals(this.retrieval.getExecutionPlan(), that.retrieval.getExecutionPlan())) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    return "Key for {" + this.retrieval + "}";
  }
}
