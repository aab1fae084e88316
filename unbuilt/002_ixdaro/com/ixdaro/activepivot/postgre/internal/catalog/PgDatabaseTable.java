/*
 * Declares pg_database and feeds it exactly one row, the "atoti" database. Its OID comes from
 * OidManager, so repeated lookups of that database anywhere return the same value.
 */
package com.ixdaro.activepivot.postgre.internal.catalog;

import com.ixdaro.activepivot.postgre.internal.IPgTable;
import com.ixdaro.activepivot.postgre.internal.types.BooleanType;
import com.ixdaro.activepivot.postgre.internal.types.NameType;
import com.ixdaro.activepivot.postgre.internal.types.OidType;
import com.ixdaro.activepivot.sql.internal.IAtotiSqlExecutor;
import com.ixdaro.activepivot.sql.internal.memory.DataFeeder;
import com.ixdaro.activepivot.sql.internal.memory.InMemoryTable;

import java.util.List;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/** Table {@code pg_database}. */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class PgDatabaseTable implements IPgTable {
  public static final PgDatabaseTable INSTANCE = new PgDatabaseTable();

  public static final String NAME = "pg_database";
  /**
   * Also the name looked up in OidManager, under the database kind.
   */
  public static final String ATOTI_DATABASE = "atoti";

  private static final String COL_OID = "oid";
  private static final String COL_DATNAME = "datname";
  private static final String COL_DATISTEMPLATE = "datistemplate";
  private static final String COL_DATALLOWCON = "datallowconn";

  /**
   * Order must match the positional array written by the feeder: oid, name, template flag,
   * connection flag.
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
  public DataFeeder feeder(final IAtotiSqlExecutor.LevelNameMode levelNameMode) {
    // The single row reports the database as not a template and accepting connections. If no
    // database OID exists yet, this call allocates one from the shared counter, so its value
    // depends on how many objects were numbered before it.
    return (schema, activePivotManager) -> {
      final InMemoryTable table = (InMemoryTable) schema.getTable(NAME, true).getTable();
      table.addRow(new Object[] {OidManager.getDatabaseOid(ATOTI_DATABASE), ATOTI_DATABASE, false, true});
    };
  }
}
