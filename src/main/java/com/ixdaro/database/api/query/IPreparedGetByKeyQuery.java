package com.ixdaro.database.api.query;

public interface IPreparedGetByKeyQuery extends IPreparedQuery {
  /**
   * @return The name of the table the {@link #getUnderlyingQuery() query} was created on.
   */
  default String getTableName() {
    return getUnderlyingQuery().getBaseTable();
  }

  /**
   * Narrows the return type so callers get a GetByKeyQuery without casting, and the default table
   * name comes from its base table.
   */
  GetByKeyQuery getUnderlyingQuery();
}
