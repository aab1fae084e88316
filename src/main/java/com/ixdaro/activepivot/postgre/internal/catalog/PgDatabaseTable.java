/*
 * Describes pg_database. Its feeder adds one row for a single database named "atoti", whose OID
 * comes from OidManager.
 */
package com.ixdaro.activepivot.postgre.internal.catalog;

import com.ixdaro.activepivot.postgre.internal.IPgTable;
import com.ixdaro.activepivot.postgre.internal.types.BooleanType;
import com.ixdaro.activepivot.postgre.internal.types.NameType;
import com.ixdaro.activepivot.postgre.internal.types.OidType;
import com.ixdaro.activepivot.sql.internal.memory.DataFeeder;
import com.ixdaro.activepivot.sql.internal.memory.InMemoryTable;

import java.util.List;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.apache.calcite.jdbc.CalciteSchema;

/** Implementation of the pg_database table */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class PgDatabaseTable implements IPgTable {  public static final PgDatabaseTable INSTANCE = new PgDatabaseTable();

  public static final String NAME = "pg_database";

  /**
   * The same constant supplies both the datname value and the key for the database OID.
   */
  public static final String ATOTI_DATABASE = "atoti";
  private static final String COL_OID = "oid";

  private static final String COL_DATNAME = "datname";

  private static final String COL_DATISTEMPLATE = "datistemplate";

  private static final String COL_DATALLOWCON = "datallowconn";

  /**
   * The order must match the row array written by the feeder.
   */
  private static final List<PgColumn> COLUMNS =
      List.of(
          new PgColumn(COL_OID, OidType.INSTANCE),
          new PgColumn(COL_DATNAME, NameType.INSTANCE),
          new PgColumn(COL_DATISTEMPLATE, BooleanType.INSTANCE),
          new PgColumn(COL_DATALLOWCON, BooleanType.INSTANCE));

  @Override
  public String tableName() {
    return NAME;
  }

  @Override
  public List<PgColumn> columns() {
    return COLUMNS;
  }

  @Override
  public DataFeeder feeder() {
    return (sqlBridgeSchema, manager) -> {
      final CalciteSchema schema = sqlBridgeSchema.underlying().getSubSchema("pg_catalog", true);
      final InMemoryTable table = (InMemoryTable) schema.getTable(NAME, true).getTable();
      // Each run of the feeder appends one more row. The OID stays the same across runs because
      // OidManager memoizes it. The row marks the database as not a template and as accepting
      // connections.
      table.addRow(
          new Object[] {
            OidManager.getDatabaseOid(ATOTI_DATABASE), // oid
            ATOTI_DATABASE,
            false, // is template
            true, // allows connections
          });
    };
  }
}
