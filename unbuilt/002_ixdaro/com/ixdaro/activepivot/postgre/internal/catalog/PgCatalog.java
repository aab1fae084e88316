/*
 * Builds the pg_catalog schema that PostgreSQL clients query. The schema pairs a description of
 * every table from PgTables with one feeder that runs each table's own feeder in list order,
 * against the same Calcite schema and pivot manager.
 */
package com.ixdaro.activepivot.postgre.internal.catalog;

import com.ixdaro.activepivot.postgre.internal.IPgTable;
import com.ixdaro.activepivot.sql.internal.IAtotiSqlExecutor;
import com.ixdaro.activepivot.sql.internal.memory.AdditionalSchema;
import com.ixdaro.activepivot.sql.internal.memory.DataFeeder;
import com.ixdaro.activepivot.sql.internal.memory.InMemorySchemaDescription;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/** Exposed tables in a postgres client (pgAdmin, JetBrains DataGrip, ...). */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class PgCatalog {

  public static final String CATALOG = "pg_catalog";

  /**
   * Both halves are built from the same PgTables.allTables() list, so every declared table is both
   * described and fed.
   */
  public static AdditionalSchema buildSchema(final IAtotiSqlExecutor.LevelNameMode levelNameMode) {
    return new AdditionalSchema(schemaDescription(), dataFeeder(levelNameMode));
  }

  private static InMemorySchemaDescription schemaDescription() {
    return new InMemorySchemaDescription(
        CATALOG, PgTables.allTables().stream().map(IPgTable::description).toList());
  }

  /**
   * Some feeders write nothing themselves. PgClassTable also fills pg_attribute and
   * pg_description, so those tables depend on it running.
   */
  private static DataFeeder dataFeeder(final IAtotiSqlExecutor.LevelNameMode levelNameMode) {
    return (calciteSchema, activePivotManager) -> {
      PgTables.allTables()
          .forEach(
              table ->
                  table.feeder(levelNameMode).feed(calciteSchema, activePivotManager));
    };
  }
}
