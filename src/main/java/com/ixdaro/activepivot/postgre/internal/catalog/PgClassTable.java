/*
 * Fills pg_class and, as it does so, pg_attribute and pg_description. The feeder first registers
 * every pg_catalog table, this one included, under the pg_catalog namespace. It then registers
 * each pivot as a table under the "atoti" namespace. For each table, addTable writes the pg_class
 * row and returns the table's OID, and a table description is added. Then, for each column, a
 * pg_attribute row and a column description are written with that same OID. OidManager memoizes
 * its OIDs, so these values match the ones PgAttributeTable uses for its filter.
 */
package com.ixdaro.activepivot.postgre.internal.catalog;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.postgre.internal.IPgTable;
import com.ixdaro.activepivot.postgre.internal.types.CharType;
import com.ixdaro.activepivot.postgre.internal.types.FloatType;
import com.ixdaro.activepivot.postgre.internal.types.NameType;
import com.ixdaro.activepivot.postgre.internal.types.NodeTreeType;
import com.ixdaro.activepivot.postgre.internal.types.OidType;
import com.ixdaro.activepivot.sql.internal.memory.DataFeeder;
import com.ixdaro.activepivot.sql.internal.memory.InMemoryTable;
import com.ixdaro.activepivot.sql.private_.calcite.AtotiTable;
import com.ixdaro.activepivot.sql.private_.calcite.SqlBridgeSchema;

import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.apache.calcite.jdbc.CalciteSchema;

/** Implementation of the pg_class tables */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class PgClassTable implements IPgTable {  public static final PgClassTable INSTANCE = new PgClassTable();

  public static final String NAME = "pg_class";

  /**
   * Written as reltype for every table; no composite type OID is exposed.
   */
  private static final int DEFAULT_TABLE_TYPE_OID = 0;

  /**
   * Written as reltuples for every table, so no row count estimate is ever reported.
   */
  private static final float UNKNOWN_ROW_NUMBER = -1;

  /**
   * The standard pg_class relkind code for an ordinary table.
   */
  private static final char REGULAR_TABLE_KIND = 'r';

  /**
   * The standard pg_class relpersistence code for a permanent table.
   */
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
   * The order must match the value array written in addTable.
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
  public DataFeeder feeder() {
    return (sqlBridgeSchema, activePivotManager) -> {
      // The order decides which dynamic OIDs are handed out first. OidManager predefines only a
      // few objects: for example, namespace pg_catalog is 11 and table pg_class is 1259. Other
      // objects draw from a counter that starts at 100000. Suppose nothing has asked for an OID
      // before, and the first table here has no predefined OID. That table then gets 100000, and
      // the "atoti_user" role, asked for next inside addTable, gets 100001.
      feedWithPostgresSchema(sqlBridgeSchema);
      feedWithAtotiSchema(sqlBridgeSchema, activePivotManager.getActivePivots().keySet());
    };
  }

  private void feedWithPostgresSchema(final SqlBridgeSchema sqlBridgeSchema) {
    PgTables.allTables().forEach(t -> feedWithPostgresTable(sqlBridgeSchema, t));
  }

  private void feedWithPostgresTable(
      final SqlBridgeSchema sqlBridgeSchema, final IPgTable pgTable) {
    // The three target tables are looked up again for every catalog table registered.
    final CalciteSchema schema = sqlBridgeSchema.underlying().getSubSchema("pg_catalog", true);
    final InMemoryTable pgClass = (InMemoryTable) schema.getTable("pg_class", true).getTable();
    final InMemoryTable pgDescription =
        (InMemoryTable) schema.getTable("pg_description", true).getTable();
    final InMemoryTable pgAttribute =
        (InMemoryTable) schema.getTable("pg_attribute", true).getTable();
    final String tableName = pgTable.description().tableName();
    final int tableOid = addTable(pgClass, tableName, PgCatalog.CATALOG);
    PgDescriptionTable.addTableDescription(pgDescription, tableOid);
    for (final PgColumn column : pgTable.columns()) {
      // The column number is taken from the bridge schema by the path catalog, table, column. If
      // that path cannot be resolved, orElseThrow throws and the rest of the feed is aborted.
      final short columnNumber =
          sqlBridgeSchema
              .extractFieldColumnNumber(
                  List.of(PgCatalog.CATALOG, pgTable.tableName(), column.columnName()))
              .orElseThrow();
      PgAttributeTable.addPgColumn(pgAttribute, column, columnNumber, tableOid);
      PgDescriptionTable.addColumnDescription(pgDescription, tableOid, columnNumber);
    }
  }

  private void feedWithAtotiSchema(
      final SqlBridgeSchema sqlBridgeSchema, final Set<String> pivotNames) {
    pivotNames.forEach(pivotName -> feedWithAtotiTable(sqlBridgeSchema, pivotName));
  }

  private void feedWithAtotiTable(
      final SqlBridgeSchema sqlBridgeSchema, final String pivotName) {
    final CalciteSchema schema = sqlBridgeSchema.underlying().getSubSchema("pg_catalog", true);
    final InMemoryTable pgClass = (InMemoryTable) schema.getTable("pg_class", true).getTable();
    final InMemoryTable pgDescription =
        (InMemoryTable) schema.getTable("pg_description", true).getTable();
    final InMemoryTable pgAttribute =
        (InMemoryTable) schema.getTable("pg_attribute", true).getTable();
    // The pivot is registered as table (atoti, pivotName). This is the same key PgAttributeTable
    // uses to map attrelid back to this pivot.
    final int tableOid = addTable(pgClass, pivotName, "atoti");
    PgDescriptionTable.addTableDescription(pgDescription, tableOid);
    final AtotiTable atotiTable = sqlBridgeSchema.getAtotiTable(pivotName);
    // Levels are written before measures. Each column's attnum and description both use the column
    // index stored with the field, not a running counter.
    for (final Map.Entry<String, AtotiTable.IndexedField<ILevelInfo>> levelEntry :
        atotiTable.getLevelResolver().levels().entrySet()) {
      final short columnIndex = levelEntry.getValue().columnIndex();
      PgAttributeTable.addLevel(
          pgAttribute,
          levelEntry.getKey(),
          levelEntry.getValue().field(),
          columnIndex,
          tableOid);
      PgDescriptionTable.addColumnDescription(pgDescription, tableOid, columnIndex);
    }
    // Measures use their own stored column indexes, so their attnum values follow the bridge
    // schema's layout.
    for (final Map.Entry<String, AtotiTable.IndexedField<IMeasureMember>> entry :
        atotiTable.getMeasures().entrySet()) {
      final short columnIndex = entry.getValue().columnIndex();
      PgAttributeTable.addMeasure(pgAttribute, entry.getValue().field(), columnIndex, tableOid);
      PgDescriptionTable.addColumnDescription(pgDescription, tableOid, columnIndex);
    }
  }

  private static int addTable(
      final InMemoryTable pgClass, final String tableName, final String nameSpace) {
    // The namespace OID is resolved first, then the table OID. Both return the same value on every
    // later call for the same names.
    final int nameSpaceOid = OidManager.getNamespaceOid(nameSpace);
    final int tableOid = OidManager.getTableOid(nameSpace, tableName);
    // Every table is given the owner role "atoti_user" and a null partition bound.
    pgClass.addRow(
        new Object[] {
          tableOid, // oid
          tableName, // relname
          nameSpaceOid, // relnamespace
          DEFAULT_TABLE_TYPE_OID, // reltype
          OidManager.getRoleOid("atoti_user"), // relowner
          UNKNOWN_ROW_NUMBER, // reltuples
          PERMANENT_TABLE, // relpersistence
          REGULAR_TABLE_KIND, // relkind
          null // relpartbound
        });
    return tableOid;
  }
}
