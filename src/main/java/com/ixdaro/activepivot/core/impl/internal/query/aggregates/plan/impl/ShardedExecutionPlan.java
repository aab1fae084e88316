package com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.impl;

import lombok.Getter;

/**
 * {@link ExecutionPlan} built from an unsharded {@link ExecutionPlan}, reusing its retriever,
 * partitioning, filter and measures provider, and keeping a reference to it.
 */
@Getter
public class ShardedExecutionPlan extends ExecutionPlan {

  /**
   * The unsharded plan this one was built from, kept so callers can still reach it after the
   * shared parts are reused.
   */
  private final ExecutionPlan unshardedExecutionPlan;

  public ShardedExecutionPlan(final ExecutionPlan unshardedExecutionPlan) {
    // The retriever, partitioning, filter and measures provider are passed through from the
    // unsharded plan as they are.
    super(
        unshardedExecutionPlan.getRetriever(),
        unshardedExecutionPlan.getPartitioning(),
        unshardedExecutionPlan.getFilter(),
        unshardedExecutionPlan.getMeasuresProvider());
    this.unshardedExecutionPlan = unshardedExecutionPlan;
  }
}
