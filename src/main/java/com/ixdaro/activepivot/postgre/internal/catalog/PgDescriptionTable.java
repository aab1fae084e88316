/*
 * Defines the pg_description catalog table as four typed columns, and its feeder adds no rows.
 * Rows come only from the two static helpers, which append a row with an empty description keyed
 * by a table oid and a sub-id, where 0 stands for the table itself and a column number stands for
 * one of its columns.
 */
package com.ixdaro.activepivot.postgre.internal.catalog;

import com.ixdaro.activepivot.postgre.internal.IPgTable;
import com.ixdaro.activepivot.postgre.internal.types.IntegerType;
import com.ixdaro.activepivot.postgre.internal.types.OidType;
import com.ixdaro.activepivot.postgre.internal.types.VarCharType;
import com.ixdaro.activepivot.sql.internal.memory.DataFeeder;
import com.ixdaro.activepivot.sql.internal.memory.InMemoryTable;

import java.util.List;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/** Description of various objects. */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class PgDescriptionTable implements IPgTable {

  public static final PgDescriptionTable INSTANCE = new PgDescriptionTable();
  public static final String NAME = "pg_description";

  private static final String COL_OBJOID = "objoid";
  private static final String COL_CLASSOID = "classoid";
  private static final String COL_OBJSUBID = "objsubid";
  private static final String COL_DESCRIPTION = "description";

  /**
   * This column order is the order in which the helpers pass values to addRow: object oid, class
   * oid, sub-id, then description.
   */
  private static final List<PgColumn> COLUMNS =
      List.of(
          new PgColumn(COL_OBJOID, OidType.INSTANCE),
          new PgColumn(COL_CLASSOID, OidType.INSTANCE),
          new PgColumn(COL_OBJSUBID, IntegerType.INSTANCE),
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
    // The feeder ignores both arguments, so after feeding the table holds only rows added through
    // the helpers below.
    return (schema, manager) -> {
      // Only empty descriptions can be returned for now.
    };
  }

  static void addTableDescription(InMemoryTable pgDescriptionTable, int tableOid) {
    // Sub-id 0 marks a table-level row, and the table oid fills both objoid and classoid; for
    // table oid 16400 the row is (16400, 16400, 0, "").
    pgDescriptionTable.addRow(tableOid, tableOid, 0, "");
  }

  static void addColumnDescription(InMemoryTable pgDescriptionTable, int tableOid, int columnNumber) {
    // Same layout as the table row, with the column number as sub-id: table 16400, column 2 gives
    // (16400, 16400, 2, ""). A columnNumber of 0 would produce a row identical to the table-level
    // row.
    pgDescriptionTable.addRow(tableOid, tableOid, columnNumber, "");
  }
}
