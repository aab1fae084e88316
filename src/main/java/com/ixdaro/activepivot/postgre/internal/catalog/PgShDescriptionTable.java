/*
 * Declares the pg_shdescription catalog table with three columns: object oid, class oid and
 * description text. Its feeder adds no rows, and, unlike PgDescriptionTable, this class has no
 * helper methods that append rows, so nothing shown here ever writes to it.
 */
package com.ixdaro.activepivot.postgre.internal.catalog;

import com.ixdaro.activepivot.postgre.internal.IPgTable;
import com.ixdaro.activepivot.postgre.internal.types.OidType;
import com.ixdaro.activepivot.postgre.internal.types.VarCharType;
import com.ixdaro.activepivot.sql.internal.memory.DataFeeder;

import java.util.List;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/** Description of various objects. */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class PgShDescriptionTable implements IPgTable {

  public static final PgShDescriptionTable INSTANCE = new PgShDescriptionTable();
  public static final String NAME = "pg_shdescription";

  private static final String COL_OBJOID = "objoid";
  private static final String COL_CLASSOID = "classoid";
  private static final String COL_DESCRIPTION = "description";

  /**
   * The column order is object oid, class oid, then description; there is no sub-id column, unlike
   * pg_description.
   */
  private static final List<PgColumn> COLUMNS =
      List.of(
          new PgColumn(COL_OBJOID, OidType.INSTANCE),
          new PgColumn(COL_CLASSOID, OidType.INSTANCE),
          new PgColumn(COL_DESCRIPTION, VarCharType.INSTANCE));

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
    // The lambda ignores the schema and the manager, leaving the table empty after feeding.
    return (schema, manager) -> {
      // Not used
    };
  }
}
