/*
 * Declares pg_attribute and builds its rows, one per column of every exposed table. Its own feeder
 * adds nothing. PgClassTable calls the package-private add methods while it walks each table, so
 * every attribute row carries the OID of a pg_class row created in the same pass. The three entry
 * points cover catalog columns, cube levels and cube measures. Each one resolves a PostgreSQL type
 * and a nullability, then delegates to addRow, which fixes the value order.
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
import com.ixdaro.activepivot.sql.internal.IAtotiSqlExecutor;
import com.ixdaro.activepivot.sql.internal.memory.DataFeeder;
import com.ixdaro.activepivot.sql.internal.memory.InMemoryTable;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.chunks.internal.types.FieldTypeUtil;

import java.util.List;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/** Table {@code pg_attribute}. */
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
   * Order must match the Object[] built in addRow position by position, since the row array is
   * positional.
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
  public DataFeeder feeder(final IAtotiSqlExecutor.LevelNameMode levelNameMode) {
    // Left empty so that rows are written only alongside their pg_class and pg_description rows.
    // Filling here too would duplicate every attribute.
    return (schema, activePivotManager) -> {
      // Feeding is done simultaneously in PgClassTable with PgDescriptionTable to fill
      // the expected relationship between those tables.
    };
  }

  /**
   * Catalog columns are always marked non-null, because isNullable is passed as false and
   * attnotnull becomes true.
   */
  static void addPgColumn(
      final InMemoryTable pgAttributeTable,
      final PgColumn column,
      final short columnNumber,
      final int tableOid) {
    final IPgDataType pgType = column.pgDataType();
    addRow(pgAttributeTable, column.columnName(), pgType, columnNumber, tableOid, false);
  }

  /**
   * The level's field type drives both the PostgreSQL type, through PgDataTypes, and attnotnull. A
   * nullable level yields attnotnull false.
   */
  static void addLevel(
      final InMemoryTable pgAttributeTable,
      final String levelName,
      final ILevelInfo levelInfo,
      final short columnNumber,
      final int tableOid) {
    final IFieldType atotiType = levelInfo.getDataType();
    final IPgDataType pgType = PgDataTypes.getPgDataType(atotiType);
    addRow(pgAttributeTable, levelName, pgType, columnNumber, tableOid, atotiType.isNullable());
  }

  /**
   * The measure only exposes a raw data type, so a field type is built from it first. The name
   * written is the measure's own name, not the key it was exposed under.
   */
  static void addMeasure(
      final InMemoryTable pgAttributeTable,
      final IMeasureMember measure,
      final short columnNumber,
      final int tableOid) {
    final IFieldType atotiType = FieldTypeUtil.from(measure.getDataType()).build();
    final IPgDataType pgType = PgDataTypes.getPgDataType(atotiType);

    addRow(pgAttributeTable, measure.getName(), pgType, columnNumber, tableOid, atotiType.isNullable());
  }

  /**
   * Writes one pg_attribute row. The column's type supplies its OID, size and type modifier, and
   * nullability is inverted into attnotnull.
   */
  private static void addRow(
      final InMemoryTable pgAttributeTable,
      final String name,
      final IPgDataType pgType,
      final short columnNumber,
      final int tableOid,
      final boolean isNullable) {
    // Identity and generated are a blank char and dropped is false for every row, so no column is
    // reported as identity, generated or dropped.
    pgAttributeTable.addRow(
        new Object[] {
          /* pg_attribute.attrelid */ tableOid,
          /* pg_attribute.attname */ name,
          /* pg_attribute.atttypid */ pgType.getOid(),
          /* pg_attribute.attlen */ pgType.getSize(),
          /* pg_attribute.attnum */ columnNumber,
          /* pg_attribute.atttypmod */ pgType.getTypeModifier(),
          /* pg_attribute.attnotnull */ !isNullable,
          /* pg_attribute.attidentity */ ' ',
          /* pg_attribute.attgenerated */ ' ',
          /* pg_attribute.attisdropped */ false
        });
  }
}
