/*
 * Declares the table_constraints catalog table with five name-typed columns and a feeder that
 * writes no rows. Clients can query the table and read its layout, but always get an empty result.
 * A single INSTANCE is created and listed in InformationTables.
 */
package com.ixdaro.activepivot.postgre.internal.information;

import com.ixdaro.activepivot.postgre.internal.IPgTable;
import com.ixdaro.activepivot.postgre.internal.catalog.PgColumn;
import com.ixdaro.activepivot.postgre.internal.types.NameType;
import com.ixdaro.activepivot.sql.internal.memory.DataFeeder;

import java.util.List;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/** {@code information_schema.table_constraints} table. */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class InformationTableConstraintsTable implements IPgTable {

  public static final InformationTableConstraintsTable INSTANCE =
      new InformationTableConstraintsTable();

  /**
   * Private, so other classes reach the name only through tableName().
   */
  private static final String NAME = "table_constraints";

  private static final String CONSTRAINT_SCHEMA = "constraint_schema";
  private static final String CONSTRAINT_NAME = "constraint_name";
  private static final String TABLE_SCHEMA = "table_schema";
  private static final String TABLE_NAME = "table_name";
  private static final String CONSTRAINT_TYPE = "constraint_type";

  /**
   * Order below is the column order seen by clients; all five columns use the name type.
   */
  private static final List<PgColumn> COLUMNS =
      List.of(
          new PgColumn(CONSTRAINT_SCHEMA, NameType.INSTANCE),
          new PgColumn(CONSTRAINT_NAME, NameType.INSTANCE),
          new PgColumn(TABLE_SCHEMA, NameType.INSTANCE),
          new PgColumn(TABLE_NAME, NameType.INSTANCE),
          new PgColumn(CONSTRAINT_TYPE, NameType.INSTANCE));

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
    // Neither the schema nor the pivot manager is read, so no rows are ever added.
    return (schema, apm) -> {
      // do nothing
    };
  }
}
