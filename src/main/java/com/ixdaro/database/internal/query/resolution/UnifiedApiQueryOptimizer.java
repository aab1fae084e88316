/*
 * Rewrites a query's condition with ConditionNormalizer, using the schema and the base table name,
 * and keeps every other setting through toBuilder.
 */
package com.ixdaro.database.internal.query.resolution;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.internal.condition.ConditionNormalizer;

public class UnifiedApiQueryOptimizer {

  /**
   * Has only static members, so it is never instantiated.
   */
  private UnifiedApiQueryOptimizer() {}

  public static UnifiedApiQuery optimize(UnifiedApiQuery query, IDatabaseSchema databaseSchema) {
    ICondition optimizedCondition =
        new ConditionNormalizer()
            .normalizeCondition(query.getCondition(), databaseSchema, query.getBaseTableName());
    return query.toBuilder().condition(optimizedCondition).build();
  }
}
