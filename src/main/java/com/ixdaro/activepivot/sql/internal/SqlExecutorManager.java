package com.ixdaro.activepivot.sql.internal;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.activepivot.sql.internal.IAtotiSqlExecutor.LevelNameMode;
import com.ixdaro.activepivot.sql.internal.memory.AdditionalSchema;
import com.ixdaro.activepivot.sql.internal.memory.InMemorySchema;
import com.ixdaro.activepivot.sql.private_.calcite.AtotiSchema;
import com.ixdaro.activepivot.sql.private_.calcite.FieldIndexTracker;
import com.ixdaro.activepivot.sql.private_.calcite.SqlBridgeSchema;
import com.ixdaro.tech.concurrency.internal.ILazyInitializer;
import com.ixdaro.tech.concurrency.internal.ThreadSafeLazyInitializer;

import java.util.List;
import java.util.Objects;

import lombok.Setter;

import org.apache.calcite.jdbc.CalciteSchema;

/**
 * Implementation of {@link ISqlExecutorManager}.
 *
 * <p>Builds the SQL engine that will be responsible for handling SQL queries.
 */
public final class SqlExecutorManager implements ISqlExecutorManager {

  private final ILazyInitializer<IAtotiSqlExecutor> sqlExecutor;
  @Setter
  private Runnable catalogCacheInvalidator = () -> {};

  /**
   * Constructor.
   *
   * @param activePivotManager Required to build the Atoti schema.
   * @param sqlEngine The SQL engine to use to execute SQL queries.
   * @param additionalSchemas content of additional in-memory schemas
   * @param levelNameMode The mode for level column naming in SQL queries
   * @param decimalPrecision the maximum total number of digits for decimal columns
   */
  public SqlExecutorManager(
      IActivePivotManager activePivotManager,
      ISqlEngine sqlEngine,
      List<AdditionalSchema> additionalSchemas,
      LevelNameMode levelNameMode,
      int decimalPrecision) {
    // A null list of additional schemas is treated as none, and a null level name mode falls back
    // to SHORTEST.
    final List<AdditionalSchema> resolvedAdditionalSchemas =
        Objects.requireNonNullElse(additionalSchemas, List.of());
    final LevelNameMode resolvedLevelNameMode =
        Objects.requireNonNullElse(levelNameMode, LevelNameMode.SHORTEST);
    // The schema and executor are built on the first getSqlExecutor() call, not in the
    // constructor, and at most once across threads.
    sqlExecutor =
        new ThreadSafeLazyInitializer<>(
            () -> {
              final SqlBridgeSchema schema =
                  buildSchema(activePivotManager, resolvedAdditionalSchemas, resolvedLevelNameMode);
              // The invalidator is read when the lambda runs, so a setter call made before the
              // first getSqlExecutor() call takes effect; later calls do not reach the schema.
              schema.setCatalogCacheInvalidator(catalogCacheInvalidator);
              return AtotiSqlExecutor.builder()
                  .sqlEngine(sqlEngine)
                  .decimalPrecision(decimalPrecision)
                  .schema(schema)
                  .build();
            });
  }

  /**
   * Builds the {@link SqlBridgeSchema} containing an Atoti schema and all the additional schemas.
   */
  private static SqlBridgeSchema buildSchema(
      IActivePivotManager activePivotManager,
      List<AdditionalSchema> additionalSchemas,
      LevelNameMode levelNameMode) {

    final CalciteSchema rootSchema = CalciteSchema.createRootSchema(true);
    final AtotiSchema atotiSchema =
        AtotiSchema.addAtotiSchema(rootSchema, activePivotManager, levelNameMode);
    // Every in-memory schema is registered in the root before the tracker and bridge are built
    // from them.
    for (AdditionalSchema additionalSchema : additionalSchemas) {
      InMemorySchema.addInMemorySchema(rootSchema, additionalSchema.schemaDescription());
    }

    final FieldIndexTracker tracker =
        new FieldIndexTracker(additionalSchemas).withAtotiTables(atotiSchema.getTableMap());
    final SqlBridgeSchema sqlBridgeSchema =
        new SqlBridgeSchema(rootSchema, tracker, atotiSchema, activePivotManager, additionalSchemas);
    // Feeding happens last, after the bridge exists, because feeders receive the bridge schema as
    // their target.
    for (AdditionalSchema additionalSchema : additionalSchemas) {
      additionalSchema.dataFeeder().feed(sqlBridgeSchema, activePivotManager);
    }
    return sqlBridgeSchema;
  }

  @Override
  public IAtotiSqlExecutor getSqlExecutor() {
    return sqlExecutor.get();
  }

}
