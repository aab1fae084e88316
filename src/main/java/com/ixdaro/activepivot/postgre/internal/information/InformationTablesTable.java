/*
 * Fills the tables catalog table with one BASE TABLE row for each information_schema table, each
 * pg_catalog table and each pivot. The feeder fetches the in-memory table from the
 * information_schema sub-schema. It then appends rows in that order: information_schema tables,
 * then pg_catalog tables, then pivots under the atoti schema. The pivot rows use the same schema
 * and table names the columns table writes.
 */
package com.ixdaro.activepivot.postgre.internal.information;

import com.ixdaro.activepivot.postgre.internal.IPgTable;
import com.ixdaro.activepivot.postgre.internal.catalog.PgColumn;
import com.ixdaro.activepivot.postgre.internal.catalog.PgTables;
import com.ixdaro.activepivot.postgre.internal.types.NameType;
import com.ixdaro.activepivot.postgre.internal.types.VarCharType;
import com.ixdaro.activepivot.sql.internal.memory.DataFeeder;
import com.ixdaro.activepivot.sql.internal.memory.InMemoryTable;

import java.util.List;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.apache.calcite.jdbc.CalciteSchema;

/** {@code information_schema.tables} table. */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class InformationTablesTable implements IPgTable {

  public static final InformationTablesTable INSTANCE = new InformationTablesTable();
  public static final String NAME = "tables";

  private static final String COL_TABLE_SCHEMA = "table_schema";
  private static final String COL_TABLE_NAME = "table_name";
  private static final String COL_TABLE_TYPE = "table_type";

  /**
   * Every row written by this feeder, system or pivot, carries this same table type.
   */
  private static final String BASE_TABLE = "BASE TABLE";

  /**
   * The row arrays built below follow this order: schema, name, then type.
   */
  private static final List<PgColumn> COLUMNS =
      List.of(
          new PgColumn(COL_TABLE_SCHEMA, NameType.INSTANCE),
          new PgColumn(COL_TABLE_NAME, NameType.INSTANCE),
          new PgColumn(COL_TABLE_TYPE, VarCharType.INSTANCE));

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
    return (sqlBridgeSchema, activePivotManager) -> {
      CalciteSchema information =
          sqlBridgeSchema.underlying().getSubSchema(InformationSchema.INFORMATION, true);
      InMemoryTable table = (InMemoryTable) information.getTable(NAME, true).getTable();
      // list the tables of information_schema
      addSystemTables(table, InformationTables.allTables(), InformationSchema.INFORMATION);
      // list the tables of pg_catalog
      addSystemTables(table, PgTables.allTables(), "pg_catalog");

      // Each pivot name becomes a table name in the atoti schema, matching the table_schema and
      // table_name values written for that pivot's columns.
      activePivotManager.getActivePivots().keySet().forEach(s -> table.addRow(new Object[] {"atoti", s, BASE_TABLE}));
    };
  }

  /**
   * Writes one row per listed table, using its tableName() under the given schema; for the six
   * information_schema tables this yields six rows with schema information_schema. No duplicate
   * check is made.
   */
  private static void addSystemTables(InMemoryTable table, List<IPgTable> systemTables, String schema) {
    for (IPgTable information: systemTables) {
      table.addRow(new Object[] {schema, information.tableName(), BASE_TABLE});
    }
  }
}
