package com.ixdaro.database.api.query;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.internal.query.DatabaseQueryValidator;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

/**
 * Holds a data structure required to run a distinct query.
 *
 */
@Value
@Builder(toBuilder = true)
@SuppressWarnings("UnusedReturnValue")
public class DistinctQuery {

  /**
   * Shared immutable empty map, used when no tags are set, so a default query never holds a null
   * tag map.
   */
  private static final Map<String, String> DEFAULT_TAGS = Map.of();

  /** Name of the table to query. */
  @NonNull String baseTable;
  /** Condition to filter data on. */
  @NonNull ICondition condition;

  /** Fields in the result. */
  @NonNull List<AliasedField> fields;

  /**
   * The maximum number of results to display. Set to zero to keep all results. It is zero by
   * default.
   */
  @Builder.Default
  int limit = NO_SIZE_LIMIT;

  /** Tags to attach to a query. */
  @Builder.Default
  @NonNull
  Map<String, String> queryTags = DEFAULT_TAGS;

  /**
   * A description of this query.
   * <p>
   * Shorthand for {@link #toString()}.
   *
   * @return Description.
   */
  public String describe() {
    // The description is the Lombok-generated toString of the query's fields.
    return toString();
  }

  /** Builder validating the query it builds. */
  public static class DistinctQueryBuilder {

    /**
     * Replaces the Lombok-generated build so every built query is validated before it is returned.
     */
    public DistinctQuery build() {
      // The $set flags tell an explicit value apart from an unset one, so unset limit and tags
      // fall back to their defaults. A limit explicitly set to 0 is kept and also means no limit.
      final DistinctQuery query = new DistinctQuery(
          baseTable,
          condition,
          fields,
          limit$set ? limit$value : NO_SIZE_LIMIT,
          queryTags$set ? queryTags$value : DEFAULT_TAGS);
      // Validation runs after construction, so Lombok's null checks on the required fields have
      // already run by this point.
      DatabaseQueryValidator.validateDistinctQuery(query);
      return query;
    }
  }

  /** Constant to indicate no limit to the number of results. */
  public static final int NO_SIZE_LIMIT = 0;
}
