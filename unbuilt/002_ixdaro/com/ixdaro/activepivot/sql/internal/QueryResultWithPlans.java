package com.ixdaro.activepivot.sql.internal;

import jakarta.annotation.Nullable;

import org.apache.calcite.rel.PhysicalNode;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;

/**
 * a QueryResult with the SQL logical and physical plans.
 *
 * @param parsedQuery The parsed SQL query.
 * @param result The part of the result to send to the client.
 * @param logicalPlan The logical execution plan.
 * @param physicalPlan The physical execution plan.
 */
public record QueryResultWithPlans(
    SqlNode parsedQuery,
    QueryResult result,
    @Nullable RelNode logicalPlan,
    @Nullable PhysicalNode physicalPlan) {

  /**
   * @return The query kind.
   */
  public SqlKind queryKind() {
    // The kind comes from the parsed query, so it is known even for an empty result.
    return this.parsedQuery.getKind();
  }

  /**
   * @param sqlNode The query
   * @return A query result with empty values.
   */
  public static QueryResultWithPlans empty(SqlNode sqlNode) {
    // Keeps the parsed query, so queryKind() still works, but has no plans.
    return new QueryResultWithPlans(sqlNode, QueryResult.empty(), null, null);
  }
}
