package com.ixdaro.database.internal.query;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.tech.aggregation.internal.element.IAggregatedElement;
import com.ixdaro.tech.aggregation.internal.store.impl.AggregateStore;
import com.ixdaro.tech.partitioning.internal.INumaNodeSelector;
import com.ixdaro.tech.partitioning.internal.IPartitioning;
import com.ixdaro.tech.partitioning.internal.impl.ConstantPartitioning;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.NonNull;
import lombok.ToString;
import lombok.Value;

/**
 * A query aggregating the rows of a table that match a condition, grouped by some fields: its result
 * ({@link IAggregateQueryResult}) has one point per distinct tuple of the group-by fields, with the
 * aggregates of the rows of that point.
 *
 * <p>Immutable; the public build() below validates every instance it builds, while buildInternal()
 * skips validation.
 */
@Value
@Builder(toBuilder = true, buildMethodName = "buildInternal")
public class AggregateQuery {

  /**
   * Default of one constant partitioning, used when the builder is given none.
   */
  private static final IPartitioning DEFAULT_PARTITIONING = ConstantPartitioning.INSTANCE;

  private static final INumaNodeSelector DEFAULT_NUMA_SELECTOR = INumaNodeSelector.identity();

  /**
   * Default of no tags; Map.of is immutable.
   */
  private static final Map<String, String> DEFAULT_QUERY_TAGS = Map.of();

  /** Default number of rows of a chunk of the result. */
  public static final int DEFAULT_CHUNK_SIZE = AggregateStore.DEFAULT_CHUNK_SIZE;

  /** Name of the table to query. */
  @NonNull String baseTable;

  /** Condition the aggregated rows match. */
  @NonNull ICondition condition;

  /** Fields the rows are grouped by; they are the coordinates of the points of the result. */
  @NonNull List<AliasedField> groupByFields;

  /** Aggregations computed for each point; the count of the rows is among them. */
  @NonNull List<? extends IAggregatedElement> aggregations;

  /** Partitioning of the result: one result per partition. */
  @NonNull
  @Builder.Default
  IPartitioning partitioning = DEFAULT_PARTITIONING;

  /** Selects the NUMA node computing each partition of the result. */
  @NonNull
  @Builder.Default
  @ToString.Exclude
  INumaNodeSelector numaNodeSelector = DEFAULT_NUMA_SELECTOR;

  /** Number of rows of a chunk of the result. */
  @Builder.Default
  int chunkSize = DEFAULT_CHUNK_SIZE;

  /** Tags attached to the query. */
  @NonNull
  @Builder.Default
  Map<String, String> queryTags = DEFAULT_QUERY_TAGS;

  /** Builder validating the query it builds. */
  public static class AggregateQueryBuilder {

    /**
     * Builds the query, then checks it.
     *
     * @return the query
     * @throws com.ixdaro.database.internal.query.DatabaseQueryValidator.InvalidDatabaseQueryException
     *     if the query is not well formed
     */
    public AggregateQuery build() {
      // buildInternal fills the defaults. toBuilder().buildInternal() would return a query without
      // this check.
      final AggregateQuery query = buildInternal();
      // An ill-formed query throws here, before any caller gets it.
      DatabaseQueryValidator.validateAggregateQuery(query);
      return query;
    }
  }
}
