package com.ixdaro.activepivot.core.impl.api.description.impl.experimental;

/**
 * The properties available for the {@link
 * IActivePivotInstanceDescription#overrideAggregateProviderRecommendationProperties} method.
 *
 */
public final class AggregateProviderRecommendationProperties {

  /** Excludes the specified row dimensions for any partial aggregate provider. */
  public static final String EXCLUDED_LEVELS = "excludedLevels";

  /** Indicates if the AI aggregates recommendation is enabled. */
  public static final String AI_OPTIMIZER_ENABLED = "aiOptimizerEnabled";

  /**
   * Property key naming the query execution time limit used by the recommendation.
   */
  public static final String QUERY_EXECUTION_TIME_LIMIT = "queryExecutionTimeLimit";

  private AggregateProviderRecommendationProperties() {
    // Private impl
  }
}
