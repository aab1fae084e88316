/*
 * Holds an immutable list query: base table, condition, selected fields, row limit and query tags,
 * plus a partitioning and NUMA node selector that the public ListQuery does not carry.
 * fromPublicListQuery fills those two extra settings with their defaults, and toPublicListQuery
 * drops them. The hand-written build() resolves defaults the same way as the generated builder and
 * then runs DatabaseQueryValidator, while buildInternal returns the object without that check.
 */
package com.ixdaro.database.internal.query;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.database.internal.condition.BaseCondition;
import com.ixdaro.tech.core.internal.util.ToStringBuilder;
import com.ixdaro.tech.partitioning.internal.INumaNodeSelector;
import com.ixdaro.tech.partitioning.internal.IPartitioning;
import com.ixdaro.tech.partitioning.internal.impl.ConstantPartitioning;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.NonNull;
import lombok.ToString;
import lombok.Value;

@Value
@Builder(toBuilder = true, buildMethodName = "buildInternal")
public final class InternalListQuery {

  /**
   * Zero is the default of limit and stands for no row limit.
   */
  public static final int NO_SIZE_LIMIT = 0;

  private static final IPartitioning DEFAULT_PARTITIONING = ConstantPartitioning.INSTANCE;

  private static final INumaNodeSelector DEFAULT_NUMA_SELECTOR =
      INumaNodeSelector.identity();

  private static final Map<String, String> DEFAULT_QUERY_TAGS = Map.of();

  @NonNull
  String baseTable;

  @NonNull
  ICondition condition;

  @NonNull
  List<AliasedField> fields;

  @NonNull
  @Builder.Default
  IPartitioning partitioning = DEFAULT_PARTITIONING;

  /**
   * Left out of the generated toString and also not shown by describe.
   */
  @NonNull
  @Builder.Default
  @ToString.Exclude
  INumaNodeSelector numaNodeSelector = DEFAULT_NUMA_SELECTOR;

  @Builder.Default
  int limit = NO_SIZE_LIMIT;

  @NonNull
  @Builder.Default
  Map<String, String> queryTags = DEFAULT_QUERY_TAGS;

  /**
   * Partitioning is printed with field aliases, so its indices are positions in fields; an index
   * past the end of fields makes List.get throw.
   */
  public String describe() {
    final String conditionString =
        condition instanceof BaseCondition
            ? ((BaseCondition) condition).toString(true)
            : condition.toString();
    return new ToStringBuilder(this)
        .append("baseTable", baseTable)
        .append("condition", conditionString)
        .append("fields", fields)
        .append(
            "partitioning",
            partitioning.toHumanString(i -> fields.get(i).getAlias()))
        .append("limit", limit)
        .append("queryTags", queryTags)
        .toString();
  }

  public static InternalListQuery fromPublicListQuery(final ListQuery query) {
    // Goes through buildInternal, so DatabaseQueryValidator is not run on the result.
    return builder()
        .baseTable(query.getBaseTable())
        .condition(query.getCondition())
        .fields(query.getFields())
        .partitioning(DEFAULT_PARTITIONING)
        .numaNodeSelector(DEFAULT_NUMA_SELECTOR)
        .limit(query.getLimit())
        .queryTags(query.getQueryTags())
        .buildInternal();
  }

  public ListQuery toPublicListQuery() {
    // Partitioning and numaNodeSelector have no place in ListQuery, so a round trip through it
    // resets them to their defaults.
    return ListQuery.builder()
        .baseTable(baseTable)
        .condition(condition)
        .fields(fields)
        .limit(limit)
        .queryTags(queryTags)
        .build();
  }

  public static class InternalListQueryBuilder {

    public InternalListQuery build() {
      // Each $set flag records whether the builder setter was called; if it was not, the matching
      // default constant is used, just as the generated builder does.
      final var query =
          new InternalListQuery(
              this.baseTable,
              this.condition,
              this.fields,
              this.partitioning$set
                  ? this.partitioning$value
                  : DEFAULT_PARTITIONING,
              this.numaNodeSelector$set
                  ? this.numaNodeSelector$value
                  : DEFAULT_NUMA_SELECTOR,
              this.limit$set ? this.limit$value : NO_SIZE_LIMIT,
              this.queryTags$set ? this.queryTags$value : DEFAULT_QUERY_TAGS);
      // Validation runs only after all defaults are filled in, so it sees the final field values.
      DatabaseQueryValidator.validateInternalListQuery(query);
      return query;
    }
  }
}
