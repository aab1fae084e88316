package com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl;

import com.ixdaro.tech.core.internal.monitoring.IStatistics;
import com.ixdaro.tech.core.internal.monitoring.impl.AbstractStatistics;

/**
 * Interface to access some information about execution statistics of a
 * ContinuousHandler on an {@link IActivePivot}.
 *
 * @see AContinuousHandlerMonitor
 * @see AContinuousHandlerMonitorsGrouper
 */
public abstract class AContinuousHandlerStatistics extends AbstractStatistics implements IStatistics {

  /**
   * Identifier of the <i> latest computed impact duration </i> statistic for the
   * continuous query.
   */
  public static final String LATEST_COMPUTE_IMPACTS_DURATION =
          "Compute impacts - latest (ms)";

  /**
   * Identifier of the <i> max computed impact duration </i> statistic for
   * the continuous query.
   */
  public static final String MAX_COMPUTE_IMPACTS_DURATION =
          "Compute impacts - max (ms)";

  /**
   * Identifier of the <i> avg computed impact duration </i> statistic for
   * the continuous query.
   */
  public static final String AVG_COMPUTE_IMPACTS_DURATION =
          "Compute impacts - avg (ms)";

  /**
   * Identifier of the <i> latest plan retrievals duration </i> statistic for
   * the continuous query.
   */
  public static final String LATEST_PLAN_RETRIEVALS_DURATION =
          "Plan retrievals - latest (ms)";

  /**
   * Identifier of the <i> max plan retrievals duration </i> statistic for
   * the continuous query.
   */
  public static final String MAX_PLAN_RETRIEVALS_DURATION =
          "Plan retrievals - max (ms)";
  /**
   * Identifier of the <i> avg plan retrievals duration </i> statistic for
   * the continuous query.
   */
  public static final String AVG_PLAN_RETRIEVALS_DURATION =
          "Plan retrievals - avg (ms)";

  /**
   * Identifier of the <i> latest total duration </i> statistic for the
   * continuous query.
   */
  public static final String LATEST_TOTAL_DURATION =
          "Total - latest (ms)";

  /**
   * Identifier of the <i> max total duration </i> statistic for the
   * continuous query.
   */
  public static final String MAX_TOTAL_DURATION =
          "Total - max (ms)";

  /**
   * Identifier of the <i> avg total duration </i> statistic for the
   * continuous query.
   */
  public static final String AVG_TOTAL_DURATION =
          "Total - avg (ms)";

  /**
   * Constructor.
   *
   * @param name Identifier of the ContinuousHandler for which statistics are gathered.
   */
  protected AContinuousHandlerStatistics(final String name) {
    // The nine standalone statistics are registered under their display names. Each name must also
    // be matched in getType and getValue below, or it falls back to the generic handling.
    super(name);
    registerStandaloneStatistic(LATEST_COMPUTE_IMPACTS_DURATION);
    registerStandaloneStatistic(MAX_COMPUTE_IMPACTS_DURATION);
    registerStandaloneStatistic(AVG_COMPUTE_IMPACTS_DURATION);
    registerStandaloneStatistic(LATEST_PLAN_RETRIEVALS_DURATION);
    registerStandaloneStatistic(MAX_PLAN_RETRIEVALS_DURATION);
    registerStandaloneStatistic(AVG_PLAN_RETRIEVALS_DURATION);
    registerStandaloneStatistic(LATEST_TOTAL_DURATION);
    registerStandaloneStatistic(MAX_TOTAL_DURATION);
    registerStandaloneStatistic(AVG_TOTAL_DURATION);
  }

  /**
   * The match ignores case, so a lookup such as "total - latest (ms)" still resolves. Names the
   * base class does not know are typed as Object.
   */
  @Override
  protected Class<?> getType(String statisticName){
    if (statisticName.equalsIgnoreCase(LATEST_COMPUTE_IMPACTS_DURATION)) {
      return Long.class;
    } else if (statisticName.equalsIgnoreCase(AVG_COMPUTE_IMPACTS_DURATION)) {
      return Long.class;
    } else if (statisticName.equalsIgnoreCase(MAX_COMPUTE_IMPACTS_DURATION)) {
      return Long.class;
    } else if (statisticName.equalsIgnoreCase(LATEST_PLAN_RETRIEVALS_DURATION)) {
      return Long.class;
    } else if (statisticName.equalsIgnoreCase(AVG_PLAN_RETRIEVALS_DURATION)) {
      return Long.class;
    } else if (statisticName.equalsIgnoreCase(MAX_PLAN_RETRIEVALS_DURATION)) {
      return Long.class;
    } else if (statisticName.equalsIgnoreCase(LATEST_TOTAL_DURATION)) {
      return Long.class;
    } else if (statisticName.equalsIgnoreCase(AVG_TOTAL_DURATION)) {
      return Long.class;
    } else if (statisticName.equalsIgnoreCase(MAX_TOTAL_DURATION)) {
      return Long.class;
    }
    return Object.class;
  }

  /**
   * Every duration is boxed into a Long. Names not listed here are delegated to the base class.
   */
  @Override
  protected Object getValue(String statisticName) throws Exception {
    // Both statistics classes use some identical names, such as "Total - latest (ms)", but each
    // class resolves them only against its own getters.
    if (statisticName.equalsIgnoreCase(LATEST_COMPUTE_IMPACTS_DURATION)) {
      return getLatestComputeImpactsDuration();
    } else if (statisticName.equalsIgnoreCase(AVG_COMPUTE_IMPACTS_DURATION)) {
      return getAvgComputeImpactsDuration();
    } else if (statisticName.equalsIgnoreCase(MAX_COMPUTE_IMPACTS_DURATION)) {
      return getMaxComputeImpactsDuration();
    } else if (statisticName.equalsIgnoreCase(LATEST_PLAN_RETRIEVALS_DURATION)) {
      return getLatestPlanRetrievalsDuration();
    } else if (statisticName.equalsIgnoreCase(AVG_PLAN_RETRIEVALS_DURATION)) {
      return getAvgPlanRetrievalsDuration();
    } else if (statisticName.equalsIgnoreCase(MAX_PLAN_RETRIEVALS_DURATION)) {
      return getMaxPlanRetrievalsDuration();
    } else if (statisticName.equalsIgnoreCase(LATEST_TOTAL_DURATION)) {
      return getLatestTotalDuration();
    } else if (statisticName.equalsIgnoreCase(AVG_TOTAL_DURATION)) {
      return getAvgTotalDuration();
    } else if (statisticName.equalsIgnoreCase(MAX_TOTAL_DURATION)) {
      return getMaxTotalDuration();
    }
    return super.getValue(statisticName);
  }
  
  /**
   * @return Duration of the <i> last computed impact</i> operation (ms).
   */
  public abstract long getLatestComputeImpactsDuration();

  /**
   * @return Max duration of the <i>computed impact</i> operation (ms).
   */
  public abstract long getMaxComputeImpactsDuration();

  /**
   * @return Avg duration of the <i>computed impact</i> operation (ms).
   */
  public abstract long getAvgComputeImpactsDuration();

  /**
   * @return Duration of the <i> last plan retrievals </i> operation (ms).
   */
  public abstract long getLatestPlanRetrievalsDuration();

  /**
   * @return Max duration of the <i> plan retrievals </i> operation (ms).
   */
  public abstract long getMaxPlanRetrievalsDuration();

  /**
   * @return Avg duration of the <i> plan retrievals </i> operation (ms).
   */
  public abstract long getAvgPlanRetrievalsDuration();

  /**
   * @return Duration of the <i> last total </i> operation (ms).
   */
  public abstract long getLatestTotalDuration();

  /**
   * @return Max duration of the <i> total </i> operation (ms).
   */
  public abstract long getMaxTotalDuration();

  /**
   * @return Avg duration of the <i> total </i> operation (ms).
   */
  public abstract long getAvgTotalDuration();
}
