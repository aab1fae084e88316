/*
 * Exposes pg_settings as name and setting varchar pairs, and the feeder writes a single row that
 * reports standard_conforming_strings as on. Under PostgreSQL semantics, that value tells clients
 * that backslashes in ordinary quoted strings are literal characters, not escapes. Both the
 * subschema and this table are looked up by name, so they must be registered before feeding.
 */
package com.ixdaro.activepivot.postgre.internal.catalog;

import com.ixdaro.activepivot.postgre.internal.IPgTable;
import com.ixdaro.activepivot.postgre.internal.types.VarCharType;
import com.ixdaro.activepivot.sql.internal.memory.DataFeeder;
import com.ixdaro.activepivot.sql.internal.memory.InMemoryTable;

import java.util.List;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.apache.calcite.jdbc.CalciteSchema;

/**
 * PgSettings view.
 *
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class PgSettingsView implements IPgTable {

  public static final PgSettingsView INSTANCE = new PgSettingsView();
  public static final String NAME = "pg_settings";

  private static final String COL_NAME = "name";
  private static final String COL_SETTING = "setting";

  /**
   * Both columns are varchar, so every setting value, even a boolean-like one such as on, is
   * stored as text.
   */
  private static final List<PgColumn> COLUMNS =
      List.of(
          new PgColumn(COL_NAME, VarCharType.INSTANCE),
          new PgColumn(COL_SETTING, VarCharType.INSTANCE));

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
      // A missing subschema or table gives a NullPointerException, and a table that is not an
      // InMemoryTable fails the cast.
      final InMemoryTable table = (InMemoryTable)schema.getTable(NAME, true).getTable();

      // only one setting for now
      table.addRow("standard_conforming_strings", "on");
    };
  }
}
