/*
 * Describes pg_attribute, which holds one row per column of every registered table. Rows are not
 * written by this table's own feeder. PgClassTable writes them while it registers each table,
 * through addPgColumn, addLevel and addMeasure. Each of these resolves a Postgres data type and a
 * nullability, then hands off to addRow, which lays the values out in the order of COLUMNS. The
 * feeder instead installs a row filter that maps each row's attrelid back to a pivot name, so that
 * column visibility can be decided per pivot.
 */
package com.ixdaro.activepivot.postgre.internal.catalog;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.postgre.internal.IPgTable;
import com.ixdaro.activepivot.postgre.internal.types.BooleanType;
import com.ixdaro.activepivot.postgre.internal.types.CharType;
import com.ixdaro.activepivot.postgre.internal.types.IPgDataType;
import com.ixdaro.activepivot.postgre.internal.types.IntegerType;
import com.ixdaro.activepivot.postgre.internal.types.NameType;
import com.ixdaro.activepivot.postgre.internal.types.OidType;
import com.ixdaro.activepivot.postgre.internal.types.PgDataTypes;
import com.ixdaro.activepivot.postgre.internal.types.SmallIntType;
import com.ixdaro.activepivot.sql.internal.memory.DataFeeder;
import com.ixdaro.activepivot.sql.internal.memory.InMemoryTable;
import com.ixdaro.activepivot.sql.private_.calcite.SqlBridgeSchema;
import com.ixdaro.activepivot.sql.private_.calcite.SqlLevelTypes;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.chunks.internal.types.FieldTypeUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.apache.calcite.jdbc.JavaTypeFactoryImpl;
import org.apache.calcite.rel.type.RelDataTypeFactory;

/** Implementation of the pg_attribute table */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class PgAttributeTable implements IPgTable {

  public static final PgAttributeTable INSTANCE = new PgAttributeTable();

  public static final String NAME = "pg_attribute";

  private static final String COL_ATTRELID = "attrelid";

  private static final String COL_ATTNAME = "attname";

  private static final String COL_ATTTYPID = "atttypid";

  private static final String COL_ATTLEN = "attlen";

  private static final String COL_ATTNUM = "attnum";

  private static final String COL_ATTTYPMOD = "atttypmod";

  private static final String COL_ATTNOTNULL = "attnotnull";

  private static final String COL_ATTIDENTITY = "attidentity";

  private static final String COL_ATTGENERATED = "attgenerated";

  private static final String COL_ATTISDROPPED = "attisdropped";

  /**
   * A shared Calcite type factory, used only by addLevel to compute a level's relational type
   * before it is mapped to a Postgres type.
   */
  private static final RelDataTypeFactory TYPE_FACTORY = new JavaTypeFactoryImpl();

  /**
   * The position of each entry here must match the value array built in addRow. The visibility
   * filter also relies on it, reading index 0 as attrelid and index 1 as attname.
   */
  private static final List<PgColumn> COLUMNS =
      List.of(
          new PgColumn(COL_ATTRELID, OidType.INSTANCE),
          new PgColumn(COL_ATTNAME, NameType.INSTANCE),
          new PgColumn(COL_ATTTYPID, OidType.INSTANCE),
          new PgColumn(COL_ATTLEN, SmallIntType.INSTANCE),
          new PgColumn(COL_ATTNUM, SmallIntType.INSTANCE),
          new PgColumn(COL_ATTTYPMOD, IntegerType.INSTANCE),
          new PgColumn(COL_ATTNOTNULL, BooleanType.INSTANCE),
          new PgColumn(COL_ATTIDENTITY, CharType.INSTANCE),
          new PgColumn(COL_ATTGENERATED, CharType.INSTANCE),
          new PgColumn(COL_ATTISDROPPED, BooleanType.INSTANCE));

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
    // No rows are added here; only the filter is installed, over whatever rows PgClassTable
    // writes.
    return (sqlBridgeSchema, activePivotManager) ->
        installVisibilityFilter(
            sqlBridgeSchema, activePivotManager.getActivePivots().keySet());
  }

  /**
   * Installs the visibility filter for the pg_catalog.pg_attribute table.
   *
   * @param sqlBridgeSchema the {@link SqlBridgeSchema}
   * @param pivotNames the names of the pivots present in the schema
   */
  private static void installVisibilityFilter(
      final SqlBridgeSchema sqlBridgeSchema, final Iterable<String> pivotNames) {
    // The lookups use case-sensitive names. The cast requires the registered pg_attribute table to
    // be an InMemoryTable.
    final InMemoryTable pgAttribute =
        (InMemoryTable)
            sqlBridgeSchema.underlying().getSubSchema("pg_catalog", true)
                .getTable("pg_attribute", true)
                .getTable();
    // Built once, from the pivot names known when the feeder runs. For each pivot the key is the
    // same OID that PgClassTable stores in attrelid, because both ask OidManager for the table
    // ("atoti", pivotName), and OidManager returns the same memoized value every time. Rows for
    // pg_catalog tables find no entry in the map and yield null.
    final Map<Integer, String> oidToPivotName = new HashMap<>();
    pivotNames.forEach(name -> oidToPivotName.put(OidManager.getTableOid("atoti", name), name));
    // The filter receives two extractors: one turns a row into the owning pivot name through
    // attrelid, the other reads the column name from attname.
    pgAttribute.setRowFilter(
        IPgTable.columnVisibilityFilter(
            sqlBridgeSchema,
            row -> oidToPivotName.get(row[0]), // attrelid column index
            row -> (String) row[1]));
  }

  /**
   * Catalog columns are always passed as non-nullable, so their attnotnull is true.
   */
  static void addPgColumn(
      final InMemoryTable pgAttributeTable,
      final PgColumn column,
      final short columnNumber,
      final int tableOid) {
    final IPgDataType pgType = column.pgDataType();
    addRow(pgAttributeTable, column.columnName(), pgType, columnNumber, tableOid, false);
  }

  static void addLevel(
      final InMemoryTable pgAttributeTable,
      final String levelName,
      final ILevelInfo levelInfo,
      final short columnNumber,
      final int tableOid) {
    // The level's type goes through two steps: first the Calcite relational type of the level,
    // then the matching Postgres type. Nullability comes separately from the level's own data
    // type.
    final IPgDataType pgType =
        PgDataTypes.getPgDataType(SqlLevelTypes.relDataType(levelInfo, TYPE_FACTORY));
    addRow(
        pgAttributeTable,
        levelName,
        pgType,
        columnNumber,
        tableOid,
        levelInfo.getDataType().isNullable());
  }

  static void addMeasure(
      final InMemoryTable pgAttributeTable,
      final IMeasureMember measure,
      final short columnNumber,
      final int tableOid) {
    // The measure's data type is first built into a field type. That one field type supplies both
    // the Postgres type and the nullability.
    final IFieldType atotiType = FieldTypeUtil.from(measure.getDataType()).build();
    final IPgDataType pgType = PgDataTypes.getPgDataType(atotiType);
    addRow(pgAttributeTable, measure.getName(), pgType, columnNumber, tableOid, atotiType.isNullable());
  }

  private static void addRow(
      final InMemoryTable pgAttributeTable,
      final String name,
      final IPgDataType pgType,
      final short columnNumber,
      final int tableOid,
      final boolean isNullable) {
    // attnotnull is the negation of isNullable. attidentity and attgenerated are fixed blank
    // characters, and attisdropped is false, so every column is reported as a plain, present
    // column.
    pgAttributeTable.addRow(
        new Object[] {
          tableOid, // attrelid
          name, // attname
          pgType.getOid(), // atttypid
          pgType.getSize(), // attlen
          columnNumber, // attnum
          pgType.getTypeModifier(), // atttypmod
          !isNullable, // attnotnull
          ' ', // attidentity
          ' ', // attgenerated
          false // attisdropped
        });
  }
}
