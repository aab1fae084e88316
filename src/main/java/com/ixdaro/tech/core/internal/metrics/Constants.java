/*
 * Builds metric names by appending a shared suffix to a base name, so the query timing and hit
 * metrics share the "query" prefix.
 */
package com.ixdaro.tech.core.internal.metrics;

/** Predefined metric names and suffixes. */
public class Constants {

  public static final String TIME_SUFIX = ".time";
  public static final String HIT_SUFIX = ".hit";

  public static final String QUERY_METRIC_NAME = "query";
  /**
   * Evaluates to "query.time"; the next constant likewise gives "query.hit".
   */
  public static final String QUERY_TIME_METRIC_NAME = QUERY_METRIC_NAME + TIME_SUFIX;
  public static final String QUERY_HIT_METRIC_NAME = QUERY_METRIC_NAME + HIT_SUFIX;

  private Constants() {
    // prevent instances
  }
}
