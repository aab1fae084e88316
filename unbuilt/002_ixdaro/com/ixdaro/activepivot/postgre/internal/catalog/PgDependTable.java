/*
 * Declares pg_depend with six columns and feeds it no rows. It is still registered in the
 * pg_catalog schema through its description, so queries against it find the table with these
 * columns and get an empty result.
 */
package com.ixdaro.activepivot.postgre.internal.catalog;

import com.ixdaro.activepivot.postgre.internal.IPgTable;
import com.ixdaro.activepivot.postgre.internal.types.CharType;
import com.ixdaro.activepivot.postgre.internal.types.IntegerType;
import com.ixdaro.activepivot.postgre.internal.types.OidType;
import com.ixdaro.activepivot.sql.internal.IAtotiSqlExecutor;
import com.ixdaro.activepivot.sql.internal.memory.DataFeeder;

import java.util.List;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/** Table {@code pg_depend}. */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class PgDependTable implements IPgTable {
  public static final PgDependTable INSTANCE = new PgDependTable();

  public static final String NAME = "pg_depend";

  private static final String COL_CLASSID = "classid";
  private static final String COL_OBJID = "objid";
  private static final String COL_REFCLASSID = "refclassid";
  private static final String COL_REFOBJID = "refobjid";
  private static final String COL_REFOBJSUBID = "refobjsubid";
  private static final String COL_DEPTYPE = "deptype";

  /**
   * The list order fixes the column numbers that PgClassTable writes to pg_attribute for this
   * table, from classid as 1 to deptype as 6.
   */
  private static final List<PgColumn> COLUMNS =
      List.of(
          new PgColumn(COL_CLASSID, OidType.INSTANCE),
          new PgColumn(COL_OBJID, OidType.INSTANCE),
          new PgColumn(COL_REFCLASSID, OidType.INSTANCE),
          new PgColumn(COL_REFOBJID, OidType.INSTANCE),
          new PgColumn(COL_REFOBJSUBID, IntegerType.INSTANCE),
          new PgColumn(COL_DEPTYPE, CharType.INSTANCE));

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
    // PgCatalog runs every table's feeder, so this one must exist even though it adds nothing.
    return (schema, activePivotManager) -> {
      // Nothing to be done, pg_depend is empty
    };
  }
}
