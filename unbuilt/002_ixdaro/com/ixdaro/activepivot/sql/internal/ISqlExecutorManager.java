package com.ixdaro.activepivot.sql.internal;

/**
 * Interface for a component managing SQL used internally in ActivePivot.
 *
 */
public interface ISqlExecutorManager {

  /**
   * @return The {@link IAtotiSqlExecutor} to execute SQL queries.
   */
  IAtotiSqlExecutor getSqlExecutor();
}
