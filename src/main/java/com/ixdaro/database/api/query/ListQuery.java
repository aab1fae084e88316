package com.ixdaro.database.api.query;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.internal.query.DatabaseQueryValidator;
import com.ixdaro.tech.partitioning.internal.INumaNodeSelector;
import com.ixdaro.tech.partitioning.internal.IPartitioning;
import com.ixdaro.tech.partitioning.internal.impl.ConstantPartitioning;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

/**
 * A query on a table without aggregation or grouping. The default condition means no filtering
 * (i.e. it's a 'select *').
 */

@Value
@Builder(toBuilder = true, buildMethodName = "buildInternal")
public class ListQuery {
  /** Use this to state that the query has no size limit. */
  public static final int NO_SIZE_LIMIT = 0;

  private static final IPartitioning DEFAULT_PARTITIONING = ConstantPartitioning.INSTANCE;
  private static final INumaNodeSelector DEFAULT_NUMA_SELECTOR = INumaNodeSelector.identity();
  private static final Map<String, String> DEFAULT_QUERY_TAGS = Map.of();

  /**
   * Required. Lombok rejects a null here with a NullPointerException when the query is built.
   */
  @NonNull String baseTable;
  /**
   * Defaults to TRUE, meaning no filtering.
   */
  @NonNull @Builder.Default ICondition condition = BaseConditions.TRUE;
  @NonNull List<AliasedField> fields;
  /**
   * Zero, the NO_SIZE_LIMIT value, means the number of returned rows is not capped.
   */
  @Builder.Default int limit = NO_SIZE_LIMIT;
  /**
   * Defaults to an immutable empty map shared by every query built without tags.
   */
  @NonNull @Builder.Default Map<String, String> queryTags = DEFAULT_QUERY_TAGS;

  public String describe() {
    // The description is the Lombok toString, so it lists every field, tags included.
    return this.toString();
  }

  public static class ListQueryBuilder {
    /**
     * The generated build method is renamed buildInternal so that this public build always runs
     * validation. A toBuilder copy goes through the same check.
     */
    public ListQuery build() {

      final ListQuery query = this.buildInternal();
      DatabaseQueryValidator.validateListQuery(query);
      return query;
    }
  }
}
