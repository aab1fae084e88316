/*
 * Declares the pg_depend catalog table as a singleton with six columns. Its feeder writes nothing,
 * so the table can be queried but reports no dependencies.
 */
package com.ixdaro.activepivot.postgre.internal.catalog;

import com.ixdaro.activepivot.postgre.internal.IPgTable;
import com.ixdaro.activepivot.postgre.internal.types.CharType;
import com.ixdaro.activepivot.postgre.internal.types.IntegerType;
import com.ixdaro.activepivot.postgre.internal.types.OidType;
import com.ixdaro.activepivot.sql.internal.memory.DataFeeder;

import java.util.List;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/** Implementation of the pg_depend tables */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class PgDependTable implements IPgTable {  public static final PgDependTable INSTANCE = new PgDependTable();

  public static final String NAME = "pg_depend";

  private static final String COL_CLASSID = "classid";

  private static final String COL_OBJID = "objid";

  private static final String COL_REFCLASSID = "refclassid";

  private static final String COL_REFOBJID = "refobjid";

  private static final String COL_REFOBJSUBID = "refobjsubid";

  private static final String COL_DEPTYPE = "deptype";

  /**
   * The declared order fixes the layout: four OID columns, an integer refobjsubid and a char
   * deptype.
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
  public DataFeeder feeder() {
    // Both feeder arguments are ignored and no row is added, so pg_depend always stays empty.
    return (schema, manager) -> {
      // do not add any values
    };
  }
}
