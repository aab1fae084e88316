/*
 * Keeps the manager, engine, additional schemas and level-name mode passed to its Lombok-generated
 * constructor. getSqlExecutor builds a new AtotiSqlExecutor from them on every call, so no
 * executor is cached and each caller gets its own instance built from the same inputs.
 */
package com.ixdaro.activepivot.sql.internal;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.activepivot.sql.internal.memory.AdditionalSchema;

import java.util.List;

import lombok.RequiredArgsConstructor;

/**
 * "{@link IActivePivotManager}"-based implementation of the {@link ISqlExecutorManager}.
 *
 */
@RequiredArgsConstructor
public final class SqlExecutorManager implements ISqlExecutorManager {

  /** The {@link IActivePivotManager} used to execute queries. */
  private final IActivePivotManager activePivotManager;
  private final ISqlEngine sqlEngine;
  private final List<AdditionalSchema> additionalSchemas;
  private final IAtotiSqlExecutor.LevelNameMode levelNameMode;

  @Override
  public IAtotiSqlExecutor getSqlExecutor() {
    return AtotiSqlExecutor.builder()
        .manager(activePivotManager)
        .sqlEngine(sqlEngine)
        .additionalSchemas(additionalSchemas)
        .levelNameMode(levelNameMode)
        .build();
  }
}
