package com.ixdaro.database.api.query;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Each query has one or more tags representing the category to which this query belongs. These
 * categories are used for reporting.
 */
public class QueryTags {

  /** @see com.ixdaro.database.api.query.ListQuery#getQueryTags() */
  public static final String TAG_CATEGORY = "query.category";

  // CATEGORY

  /**
   * A feeding query is performed by a loader to populate the referenced store or to enrich the
   * datastore.
   */
  public static final String CATEGORY_FEEDING = "feeding";

  /** A statistics query is performed on a specific table to compute its statistics. */
  public static final String CATEGORY_STATISTICS = "statistics";

  /**
   * A feeding query is performed by a loader to populate hierarchies.
   */
  public static final String CATEGORY_HIERARCHY_FEEDING = "feeding.hierarchy";

  /**
   * A feeding query is performed by a loader to populate an aggregate provider, whether it is
   * populated entirely or updated.
   */
  public static final String CATEGORY_AGGREGATE_PROVIDER_FEEDING = "feeding.aggregate_provider";

  /**
   * A feeding query is performed by a loader to populate an aggregate provider incrementally.
   */
  public static final String CATEGORY_INCREMENTAL_REFRESH = "feeding.incremental_refresh";

  /**
   * A "Just in time" query.
   */
  public static final String CATEGORY_JIT_QUERY = "just_in_time";

  /** A drillthrough query. */
  public static final String CATEGORY_DRILLTHROUGH = "drillthrough";

  /** A query to retrieve a subset of datastore data. */
  public static final String CATEGORY_DATABASE_RETRIEVAL = "database_retrieval";

  /**
   * A discovery query.
   */
  public static final String CATEGORY_DISCOVERY = "discovery";

  /**
   * A query that is done to check that a table contains the expected data, or for other
   * consistency checks.
   */
  public static final String CATEGORY_VALIDATION = "validation";

  /**
   * A feeding query is performed by a loader to populate the feed cache.
   */
  public static final String CATEGORY_FEED_CACHE = "feed_cache";

  /**
   * Holds only constants and static helpers, so it is never instantiated.
   */
  private QueryTags() {
    // utility class
  }

  /**
   * The set of the feeding categories: {@link #CATEGORY_FEEDING}, {@link
   * #CATEGORY_HIERARCHY_FEEDING} and {@link #CATEGORY_AGGREGATE_PROVIDER_FEEDING}.
   */
  public static final Set<String> FEEDING_CATEGORIES =
      Set.of(
          CATEGORY_FEEDING,
          CATEGORY_HIERARCHY_FEEDING,
          CATEGORY_AGGREGATE_PROVIDER_FEEDING);

  /**
   * The name of the cube that requests the query.
   */
  public static final String TAG_CUBE_NAME = "cube.name";

  /**
   * The name of the provider to update in case of feeding queries.
   */
  public static final String TAG_PROVIDER_NAME = "provider.name";

  /**
   * The name of the aggregate table to update in case of feeding queries.
   */
  public static final String TAG_AGGREGATE_TABLE_NAME = "aggregate_table.name";

  /**
   * The trace ID.
   */
  public static final String TAG_TRACE_TRACE_ID = "trace.id";

  /**
   * The span ID.
   */
  public static final String TAG_TRACE_SPAN_ID = "span.id";

  /**
   * Merges two maps of tags into a new one.
   *
   * <p>If a key is present in both maps, the value of the first one is kept.
   *
   * @param left The first map to merge (and its tag values in case multiple maps have the same
   *     keys).
   * @param right The second map to merge.
   * @return The merged map.
   */
  public static Map<String, String> merge(Map<String, String> left, Map<String, String> right) {
    // Copies left into a fresh mutable HashMap, so neither input is modified and immutable inputs
    // such as Map.of() are accepted. For example, left {a=1} and right {a=2, b=3} give {a=1, b=3}.
    final Map<String, String> common = new HashMap<>(left);
    // putIfAbsent keeps the value from left on duplicate keys.
    right.forEach(common::putIfAbsent);
    return common;
  }
}
