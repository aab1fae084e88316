package com.ixdaro.activepivot.sql.private_.calcite.runner;

import org.apache.calcite.linq4j.Enumerable;

/**
 * A sub-query that has been dispatched to the backend but whose result has not been materialized
 * yet.
 *
 * <p>Waiting on the underlying {@link java.util.concurrent.CompletionStage} and extracting rows is
 * deferred to {@link #awaitRows()}.
 */
@FunctionalInterface
interface PendingSubQuery {
  /**
   * Blocks until the underlying {@link java.util.concurrent.CompletionStage} completes and converts
   * the {@link com.ixdaro.activepivot.core.intf.api.query.result.ICellSet} into an {@link
   * Enumerable} of rows.
   *
   * @return the rows of the sub-query's result.
   * @throws com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException if the query fails.
   */
  Enumerable<Object[]> awaitRows();
}
