/*
 * Declares pg_description and writes its rows through two package-private helpers that
 * PgClassTable calls. There is one row per table and one row per column, each with an empty
 * description. Its own feeder adds nothing, so rows appear only alongside the matching pg_class
 * and pg_attribute rows.
 */
package com.ixdaro.activepivot.postgre.internal.catalog;

import com.ixdaro.activepivot.postgre.internal.IPgTable;
import com.ixdaro.activepivot.postgre.internal.types.IntegerType;
import com.ixdaro.activepivot.postgre.internal.types.OidType;
import com.ixdaro.activepivot.postgre.internal.types.VarCharType;
import com.ixdaro.activepivot.sql.internal.IAtotiSqlExecutor;
import com.ixdaro.activepivot.sql.internal.memory.DataFeeder;
import com.ixdaro.activepivot.sql.internal.memory.InMemoryTable;

import java.util.List;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/** Table {@code pg_description}. */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class PgDescriptionTable implements IPgTable {
  public static final PgDescriptionTable INSTANCE = new PgDescriptionTable();

  public static final String NAME = "pg_description";

  private static final String COL_OBJOID = "objoid";
  private static final String COL_CLASSOID = "classoid";
  private static final String COL_OBJSUBID = "objsubid";
  private static final String COL_DESCRIPTION = "description";

  /**
   * Order must match the positional arrays written by both helpers.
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
  public DataFeeder feeder(final IAtotiSqlExecutor.LevelNameMode levelNameMode) {
    // Left empty because PgClassTable already writes every row. Adding rows here would duplicate
    // them.
    return (schema, activePivotManager) -> {
      // Feeding is done simultaneously in PgClassTable to fill
      // the expected relationship between those two tables.
    };
  }

  /**
   * Both objoid and classoid are set to the table OID. An objsubid of 0 marks the row as
   * describing the table rather than a column.
   */
  static void addTableDescription(final InMemoryTable pgDescriptionTable, final int tableOid) {
    pgDescriptionTable.addRow(
        new Object[] {
          /* pg_description.objoid */ tableOid,
          /* pg_description.classoid */ tableOid,
          /* pg_description.objsubid */ 0, // 0 means description of the table itself.
          /* pg_description.description */ ""
        });
  }

  /**
   * columnNumber equals the attnum written to pg_attribute for the same column. Matching objoid to
   * attrelid and objsubid to attnum therefore pairs them. Example: column 2 of a table with OID
   * 100003 yields (100003, 100003, 2, "").
   */
  static void addColumnDescription(
      final InMemoryTable pgDescriptionTable, final int tableOid, final int columnNumber) {
    pgDescriptionTable.addRow(
        new Object[] {
          /* pg_description.objoid */ tableOid,
          /* pg_description.classoid */ tableOid,
          /* pg_description.objsubid */ columnNumber, // pg_attribute.attnum
          /* pg_description.description */ ""
        });
  }
}
