/*
 * Wraps a database version that is not yet published. Query runner, epoch, schema, query manager
 * and per-table memory statistics are all forwarded to the wrapped version. Marking and unmarking
 * are refused with an IxdaRoRuntimeException.
 */
package com.ixdaro.database.internal.refresh;

import com.ixdaro.database.internal.query.IInternalQueryManager;
import com.ixdaro.database.internal.query.IInternalQueryRunner;
import com.ixdaro.database.internal.schema.IInternalDatabaseSchema;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/** Wrapper class for versions which are not yet published. */
@RequiredArgsConstructor
public class UnpublishedVersion<V extends IInternalDatabaseVersion> implements IInternalDatabaseVersion {
  /** Underlying, wrapped version. */
  @Getter
  private final V underlying;

  @Override
  public IInternalQueryRunner getQueryRunner() {
    return this.underlying.getQueryRunner();
  }

  @Override
  public IEpoch getEpoch() {
    return this.underlying.getEpoch();
  }

  @Override
  public IInternalDatabaseSchema getDatabaseSchema() {
    return this.underlying.getDatabaseSchema();
  }

  @Override
  public IInternalQueryManager getQueryManager() {
    return this.underlying.getQueryManager();
  }

  /**
   * Marking is refused instead of forwarded, so the wrapper itself can never be marked; code that
   * needs the real version uses getUnderlying.
   */
  @Override
  public void mark() {
    throw new IxdaRoRuntimeException("Unpublished version may not be marked.");
  }

  /**
   * Unmarking fails the same way, so no mark or unmark call on this wrapper ever reaches the
   * wrapped version.
   */
  @Override
  public void unmark() {
    throw new IxdaRoRuntimeException("Unpublished version may not be unmarked.");
  }

  /**
   * Table statistics come straight from the wrapped version, looked up by the given table name.
   */
  @Override
  public AMemoryStatistic getMemoryStatisticsForTable(final String tableName) {
    return this.underlying.getMemoryStatisticsForTable(tableName);
  }
}
