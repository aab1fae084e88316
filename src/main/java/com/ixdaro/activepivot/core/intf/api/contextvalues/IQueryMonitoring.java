package com.ixdaro.activepivot.core.intf.api.contextvalues;

import java.util.Map;

/**
 * Miscellaneous user settings controlling the query monitoring.
 */
public interface IQueryMonitoring extends IContextValue, Map<String, String> {

  /**
   * Enables the print of the query execution plan in the logs.
   *
   * @return A {@link IQueryMonitoring} that represents the modified parameters.
   */
  IQueryMonitoring enableExecutionPlanningPrint();

  /**
   * Disables the print of the query execution plan in the logs.
   *
   * @return A {@link IQueryMonitoring} that represents the modified parameters.
   */
  IQueryMonitoring disableExecutionPlanningPrint();

  /**
   * Enables the print of the timings of the query evaluation in the logs.
   *
   * @return A {@link IQueryMonitoring} that represents the modified parameters.
   */
  IQueryMonitoring enableExecutionTimingPrint();

  /**
   * Disables the print of the timings of the query evaluation in the logs.
   *
   * @return A {@link IQueryMonitoring} that represents the modified parameters.
   */
  IQueryMonitoring disableExecutionTimingPrint();

  /**
   * Enables the export of the query plan.
   *
   * @return A {@link IQueryMonitoring} that represents the modified parameters.
   */
  IQueryMonitoring enableQueryPlanExport();

  /**
   * Disables the export of the query plan.
   *
   * @return A {@link IQueryMonitoring} that represents the modified parameters.
   */
  IQueryMonitoring disableQueryPlanExport();

  /**
   * Enables the print of the query plan summary in the logs.
   *
   * @return A {@link IQueryMonitoring} that represents the modified parameters.
   */
  IQueryMonitoring enableQueryPlanSummary();

  /**
   * Disables the print of the query plan summary in the logs.
   *
   * @return A {@link IQueryMonitoring} that represents the modified parameters.
   */
  IQueryMonitoring disableQueryPlanSummary();

  /**
   * Enables the detection of cycles in the query plan.
   *
   * @return A {@link IQueryMonitoring} that represents the modified parameters.
   */
  IQueryMonitoring enableQueryPlanCycleDetection();

  /**
   * Disables the detection of cycles in the query plan.
   *
   * @return A {@link IQueryMonitoring} that represents the modified parameters.
   */
  IQueryMonitoring disableQueryPlanCycleDetection();

  /**
   * @return If the query plan will be printed in the logs
   */
  boolean executionPlanPrint();

  /**
   * @return If the execution timings will be printed in the logs
   */
  boolean executionTimingPrint();

  /**
   * @return If the query plan will be exported
   */
  boolean queryPlanExport();

  /**
   * @return If we should print the query planner summary
   */
  boolean queryPlanSummary();

  /**
   * @return If we should check for cycles inside the query plan
   */
  boolean queryPlanCycleDetection();
}
