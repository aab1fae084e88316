package com.ixdaro.tech.observability.internal.apm;

/**
 * Keys used for logging contextual data.
 *
 */
public final class LoggingConstants {

  /**
   * Marks a value whose key must not be logged
   * (cf. {@link LoggingUtils#logWithKeyValues}).
   */
  public static final String NO_KEY = "no_key";

  /** The key associated to the type of an event, for example start / completion. */
  public static final String KEY_EVENT_TYPE = "event_type";

  //  ------------------------ For query and query performance monitoring:

  /** The key associated to a unique id assigned to a query. */
  public static final String KEY_QUERY_ID = "query_id";

  /** The key associated to the type (ie. string class name) of a query. */
  public static final String KEY_QUERY_TYPE = "query_type";

  /** The key associated to the queried data description. */
  public static final String KEY_QUERY = "query";

  /** The key associated to the start nano-time of a query. */
  public static final String KEY_QUERY_START_NANO_TIME = "query_start_nanoTime";

  /** The key associated to the id of the execution of a query. */
  public static final String KEY_QUERY_EXE_ID = "query_exe_id";

  /** The key associated to the metadata of a query. */
  public static final String KEY_QUERY_METADATA = "query_metadata";

  /** The key associated to the status (success, failure) of a query. */
  public static final String KEY_QUERY_STATUS = "query_status";

  /** The key associated to the execution time (in milliseconds) of a query. */
  public static final String KEY_QUERY_COMPLETION_TIME = "query_completion_time";

  /** The key associated to the past average execution times (in milliseconds) of a query. */
  public static final String KEY_QUERY_PERF_PAST_AVG_TIME = "query_perf_past_avg_time";

  /**
   * The key associated to the threshold of past average execution times (in milliseconds) for
   * warning about a query.
   */
  public static final String KEY_QUERY_PERF_THRESHOLD = "query_perf_threshold";

  /** The key associated to the stream cell size. */
  public static final String KEY_STREAMING_CELL_SIZE = "stream_cell_size";

  /**
   * Private constructor.
   */
  private LoggingConstants() {
    // Throws rather than staying empty, so that even reflective instantiation fails.
    throw new IllegalStateException("Constants class");
  }
}
