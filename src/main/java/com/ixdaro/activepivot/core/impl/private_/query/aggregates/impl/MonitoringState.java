package com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/** Flags for enabling monitoring infrastructure. */
@Getter
@Setter
@EqualsAndHashCode
public class MonitoringState {

  /** Log plan templates */
  private volatile boolean executionPlanPrint = false;

  /** Log plan estimations, run time, and actual results statistics */
  private volatile boolean executionTimingPrint = false;

  /** Store and log plan summaries in bitmap counts, execution timing, and other metrics */
  private volatile boolean queryPlanSummary = false;

  /** Checks for and report cycles in execution plans. */
  private volatile boolean detectCyclesInQueryPlan = true;
}
