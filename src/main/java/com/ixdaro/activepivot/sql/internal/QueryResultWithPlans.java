package com.ixdaro.activepivot.sql.internal;

import org.apache.calcite.rel.PhysicalNode;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.jspecify.annotations.Nullable;

/**
 * The result of the execution of a SQL query, along with the Calcite plans that were used for the
 * execution of the query.
 *
 * @param parsedQuery The query node that was parsed from the SQL query.
 * @param result The result of the query.
 * @param logicalPlan The logical representation of the execution plan for the query.
 * @param physicalPlan The physical representation of the execution plan for the query.
 */
public record QueryResultWithPlans(
    SqlNode parsedQuery,
    QueryResult result,
    @Nullable RelNode logicalPlan,
    @Nullable PhysicalNode physicalPlan) {

  /** The type of the query parsed as a {@link SqlKind}. */
  public SqlKind queryKind() {
    // Taken from the parsed node, so it is available even for empty results with no plans.
    return parsedQuery.getKind();
  }

  /** Return an empty query result from the given parsed query. */
  public static QueryResultWithPlans empty(SqlNode parsedQuery) {
    // Both plans are null here, so callers of logicalPlan() and physicalPlan() must handle null.
    return new QueryResultWithPlans(parsedQuery, QueryResult.empty(), null, null);
  }
}
