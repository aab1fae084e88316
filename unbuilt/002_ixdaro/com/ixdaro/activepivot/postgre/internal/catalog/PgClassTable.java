/*
 * Fills pg_class, and in the same pass pg_attribute and pg_description. Each exposed table gets
 * one pg_class row and one attribute row and one description row per column. The feeder first
 * lists every table declared in PgTables under pg_catalog, then one table per cube in the manager
 * under the "atoti" namespace. OIDs come from OidManager, so a table's OID is the same in
 * pg_class, pg_attribute and pg_description, which lets clients join them. The target tables are
 * fetched from the Calcite schema by exact, case-sensitive name on each call.
 */
package com.ixdaro.activepivot.postgre.internal.catalog;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.postgre.internal.IPgTable;
import com.ixdaro.activepivot.postgre.internal.types.CharType;
import com.ixdaro.activepivot.postgre.internal.types.FloatType;
import com.ixdaro.activepivot.postgre.internal.types.NameType;
import com.ixdaro.activepivot.postgre.internal.types.NodeTreeType;
import com.ixdaro.activepivot.postgre.internal.types.OidType;
import com.ixdaro.activepivot.sql.internal.IAtotiSqlExecutor;
import com.ixdaro.activepivot.sql.internal.memory.DataFeeder;
import com.ixdaro.activepivot.sql.internal.memory.InMemoryTable;
import com.ixdaro.activepivot.sql.private_.calcite.AtotiTable;

import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.apache.calcite.jdbc.CalciteSchema;

/** Table {@code pg_class}. */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class PgClassTable implements IPgTable {
  public static final PgClassTable INSTANCE = new PgClassTable();

  public static final String NAME = "pg_class";

  /**
   * Id of the data type that corresponds to this table's row type, or 0 if the table does not have
   * one.
   */
  private static final int DEFAULT_TABLE_TYPE_OID = 0;

  /**
   * Written to reltuples for every table, so no row count is reported.
   */
  private static final float UNKNOWN_ROW_NUMBER = -1;

  private static final char REGULAR_TABLE_KIND = 'r';
  // Permanent table
  private static final char PERMANENT_TABLE = 'p';

  private static final String COL_OID = "oid";
  private static final String COL_RELNAME = "relname";
  private static final String COL_RELNAMESPACE = "relnamespace";
  private static final String COL_RELTYPE = "reltype";
  private static final String COL_RELOWNER = "relowner";
  private static final String COL_RELTUPLES = "reltuples";
  private static final String COL_RELPERSISTENCE = "relpersistence";
  private static final String COL_RELKIND = "relkind";
  private static final String COL_RELPARTBOUND = "relpartbound";

  /**
   * Order must match the positional Object[] built in addTable.
   */
  private static final List<PgColumn> COLUMNS =
      List.of(
          new PgColumn(COL_OID, OidType.INSTANCE),
          new PgColumn(COL_RELNAME, NameType.INSTANCE),
          new PgColumn(COL_RELNAMESPACE, OidType.INSTANCE),
          new PgColumn(COL_RELTYPE, OidType.INSTANCE),
          new PgColumn(COL_RELOWNER, OidType.INSTANCE),
          new PgColumn(COL_RELTUPLES, FloatType.INSTANCE),
          new PgColumn(COL_RELPERSISTENCE, CharType.INSTANCE),
          new PgColumn(COL_RELKIND, CharType.INSTANCE),
          new PgColumn(COL_RELPARTBOUND, NodeTreeType.INSTANCE));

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
    // Catalog tables go in first, then the cubes. With no cube tables created earlier, the first
    // new catalog OIDs are drawn from the counter before any cube's.
    return (schema, activePivotManager) -> {
      feedWithPostgresSchema(schema);
      feedWithAtotiSchema(schema, activePivotManager, levelNameMode);
    };
  }

  /**
   * pg_class itself is in the list, so it describes itself. Its OID is the fixed 1259 from
   * OidManager.
   */
  private void feedWithPostgresSchema(final CalciteSchema schema) {
    PgTables.allTables()
        .forEach(t -> feedWithPostgresTable(schema, t));
  }

  /**
   * Writes one pg_class row and a table description, then an attribute and description pair for
   * each declared column. The pair uses the same OID and column number, so they join.
   */
  private void feedWithPostgresTable(final CalciteSchema schema, final IPgTable pgTable) {
    final InMemoryTable pgClass = (InMemoryTable) schema.getTable(NAME, true).getTable();
    final InMemoryTable pgDescription =
        (InMemoryTable) schema.getTable(PgDescriptionTable.NAME, true).getTable();
    final InMemoryTable pgAttribute =
        (InMemoryTable) schema.getTable(PgAttributeTable.NAME, true).getTable();

    final String tableName = pgTable.description().tableName();
    final int tableOid = addTable(pgClass, tableName, PgCatalog.CATALOG);
    PgDescriptionTable.addTableDescription(pgDescription, tableOid);

    // SQL columns are counted from 1.
    short columnNumber = 1;
    // Example: pg_attrdef's four columns get attnum 1 to 4, in COLUMNS order.
    for (final PgColumn column : pgTable.columns()) {
      PgAttributeTable.addPgColumn(pgAttribute, column, columnNumber, tableOid);
      PgDescriptionTable.addColumnDescription(pgDescription, tableOid, columnNumber);
      columnNumber++;
    }
  }

  @SuppressWarnings("checkstyle:HiddenField")
  private void feedWithAtotiSchema(
      final CalciteSchema schema,
      final IActivePivotManager activePivotManager,
      final IAtotiSqlExecutor.LevelNameMode levelNameMode) {
    // Walks the map's key set, so the order of the cube tables follows that map's iteration order.
    activePivotManager
        .getActivePivots()
        .keySet()
        .forEach(pivotName -> feedWithAtotiTable(schema, activePivotManager, pivotName, levelNameMode));
  }

  @SuppressWarnings("checkstyle:HiddenField")
  private void feedWithAtotiTable(
      final CalciteSchema schema,
      final IActivePivotManager activePivotManager,
      final String pivotName,
      final IAtotiSqlExecutor.LevelNameMode levelNameMode) {
    final InMemoryTable pgClass = (InMemoryTable) schema.getTable(NAME, true).getTable();
    final InMemoryTable pgDescription =
        (InMemoryTable) schema.getTable(PgDescriptionTable.NAME, true).getTable();
    final InMemoryTable pgAttribute =
        (InMemoryTable) schema.getTable(PgAttributeTable.NAME, true).getTable();

    // The cube name becomes the relname in namespace "atoti". The same name in pg_catalog would
    // still get a different OID, because the schema is part of the key.
    final int tableOid = addTable(pgClass, pivotName, "atoti");
    PgDescriptionTable.addTableDescription(pgDescription, tableOid);

    // Computed once, then used both for the measure columns and as the key set passed to
    // getLevelInfos.
    final Map<String, IMeasureMember> measureMap =
        AtotiTable.createExposedMeasures(activePivotManager.getActivePivot(pivotName));

    // SQL columns are counted from 1.
    short columnNumber = 1;
    // Levels take the first column numbers and measures continue after them. Example: three levels
    // are numbered 1 to 3 and the first measure is 4. The counter is a short, matching the
    // smallint attnum column.
    for (final Map.Entry<String, ILevelInfo> levelEntry :
        AtotiTable.getLevelInfos(activePivotManager.getActivePivot(pivotName), levelNameMode, measureMap.keySet())
            .entrySet()) {
      PgAttributeTable.addLevel(pgAttribute, levelEntry.getKey(), levelEntry.getValue(), columnNumber, tableOid);
      PgDescriptionTable.addColumnDescription(pgDescription, tableOid, columnNumber);

      columnNumber++;
    }

    for (final Map.Entry<String, IMeasureMember> entry : measureMap.entrySet()) {
      final IMeasureMember measureMember = entry.getValue();
      PgAttributeTable.addMeasure(pgAttribute, measureMember, columnNumber, tableOid);
      PgDescriptionTable.addColumnDescription(pgDescription, tableOid, columnNumber);

      columnNumber++;
    }
  }

  /**
   * Resolves the namespace and table OIDs, writes the pg_class row and returns the table OID. The
   * caller reuses it for the attribute and description rows. The owner is always the OID of role
   * "atoti_user", which OidManager caches, so every row shares one owner value.
   */
  private static int addTable(
      final InMemoryTable pgClass, final String tableName, final String nameSpace) {
    final int nameSpaceOid = OidManager.getNamespaceOid(nameSpace);
    final int tableOid = OidManager.getTableOid(nameSpace, tableName);

    pgClass.addRow(
        new Object[] {
          /* pg_class.oid */ tableOid,
          /* pg_class.relname */ tableName,
          /* pg_class.relnamespace */ nameSpaceOid,
          /* pg_class.reltype */ DEFAULT_TABLE_TYPE_OID,
          /* pg_class.relowner */ OidManager.getRoleOid("atoti_user"),
          /* pg_class.reltuples */ UNKNOWN_ROW_NUMBER,
          /* pg_class.relpersistence */ PERMANENT_TABLE,
          /* pg_class.relkind */ REGULAR_TABLE_KIND,
          /* pg_class.relpartbound */ null
        });
    return tableOid;
  }
}
