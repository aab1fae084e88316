/*
 * Declares the key_column_usage catalog table with six name-typed columns and a feeder that adds
 * no rows. Queries against it therefore return the column layout but no data. A single INSTANCE is
 * created and listed in InformationTables.
 */
package com.ixdaro.activepivot.postgre.internal.information;

import com.ixdaro.activepivot.postgre.internal.IPgTable;
import com.ixdaro.activepivot.postgre.internal.catalog.PgColumn;
import com.ixdaro.activepivot.postgre.internal.types.NameType;
import com.ixdaro.activepivot.sql.internal.memory.DataFeeder;

import java.util.List;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/** {@code information_schema.key_column_usage} table. */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class InformationKeyColumnUsageTable implements IPgTable {

  public static final InformationKeyColumnUsageTable INSTANCE =
      new InformationKeyColumnUsageTable();
  /**
   * Private, so other classes can read the name only through tableName().
   */
  private static final String NAME = "key_column_usage";

  private static final String CONSTRAINT_SCHEMA = "constraint_schema";
  private static final String CONSTRAINT_NAME = "constraint_name";
  private static final String TABLE_SCHEMA = "table_schema";
  private static final String TABLE_NAME = "table_name";
  private static final String COLUMN_NAME = "column_name";
  private static final String ORDINAL_POSITION = "ordinal_position";
  /**
   * List order is the column order seen by clients: here constraint_name comes before
   * constraint_schema, and ordinal_position is declared with the name type like the other columns.
   */
  private static final List<PgColumn> COLUMNS =
      List.of(
          new PgColumn(CONSTRAINT_NAME, NameType.INSTANCE),
          new PgColumn(CONSTRAINT_SCHEMA, NameType.INSTANCE),
          new PgColumn(TABLE_SCHEMA, NameType.INSTANCE),
          new PgColumn(TABLE_NAME, NameType.INSTANCE),
          new PgColumn(COLUMN_NAME, NameType.INSTANCE),
          new PgColumn(ORDINAL_POSITION, NameType.INSTANCE));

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
    // Ignores both the schema and the pivot manager, so the table has zero rows no matter how many
    // pivots exist.
    return (schema, apm) -> {
      // do nothing as it is always empty
    };
  }
}
