/*
 * Builds the columns catalog table by writing, for every pivot known to the manager, one row per
 * level and one row per measure of the table the SQL bridge exposes for that pivot. The feeder
 * fetches the in-memory table from the information_schema sub-schema and appends rows through
 * addAtotiTable. It then attaches a row filter that judges each row by its schema, table name and
 * column name. Each row's data type is derived from the Java class of its level or measure through
 * a lookup map, with fallbacks for arrays and other classes.
 */
package com.ixdaro.activepivot.postgre.internal.information;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.postgre.internal.IPgTable;
import com.ixdaro.activepivot.postgre.internal.catalog.PgColumn;
import com.ixdaro.activepivot.postgre.internal.types.BooleanType;
import com.ixdaro.activepivot.postgre.internal.types.IntegerType;
import com.ixdaro.activepivot.postgre.internal.types.NameType;
import com.ixdaro.activepivot.postgre.internal.types.VarCharType;
import com.ixdaro.activepivot.sql.internal.memory.DataFeeder;
import com.ixdaro.activepivot.sql.internal.memory.InMemoryTable;
import com.ixdaro.activepivot.sql.private_.calcite.AtotiTable;
import com.ixdaro.activepivot.sql.private_.calcite.SqlBridgeSchema;
import com.ixdaro.activepivot.sql.private_.calcite.SqlLevelTypes;
import com.ixdaro.tech.chunks.api.types.Types;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/** {@code information_schema.columns} table. */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class InformationColumnsTable implements IPgTable {

  public static final InformationColumnsTable INSTANCE = new InformationColumnsTable();
  public static final String NAME = "columns";

  private static final String COL_TABLE_SCHEMA = "table_schema";
  private static final String COL_TABLE_NAME = "table_name";
  private static final String COL_COLUMN_NAME = "column_name";
  private static final String COL_ORDINAL_POSITION = "ordinal_position";
  private static final String COL_IS_NULLABLE = "is_nullable";
  private static final String COL_DATA_TYPE = "data_type";

  /**
   * Column order here fixes the positions used everywhere else: the row arrays in addAtotiTable
   * follow it, and the visibility filter reads table_schema at index 0, table_name at 1 and
   * column_name at 2, so reordering must update both.
   */
  private static final List<PgColumn> COLUMNS =
      List.of(
          new PgColumn(COL_TABLE_SCHEMA, NameType.INSTANCE),
          new PgColumn(COL_TABLE_NAME, NameType.INSTANCE),
          new PgColumn(COL_COLUMN_NAME, NameType.INSTANCE),
          new PgColumn(COL_ORDINAL_POSITION, IntegerType.INSTANCE),
          new PgColumn(COL_IS_NULLABLE, BooleanType.INSTANCE),
          new PgColumn(COL_DATA_TYPE, VarCharType.INSTANCE));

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
    return (schema, apm) -> {
      InMemoryTable inMemoryTable =
          (InMemoryTable)
              schema
                  .underlying()
                  .getSubSchema(InformationSchema.INFORMATION, true)
                  .getTable(NAME, true)
                  .getTable();

      // Each key of the pivot map serves both as the table_name written in the rows and as the key
      // used to fetch that pivot's AtotiTable from the bridge schema.
      apm.getActivePivots().keySet()
          .forEach(pivotName -> addAtotiTable(inMemoryTable, schema, pivotName));

      // Runs after all pivots' rows are added, so the filter applies to the complete set of rows
      // written by this feed.
      installColumnsVisibilityFilter(inMemoryTable, schema);
    };
  }

  /**
   * Rows whose table_schema is not atoti get a null table name from the first lambda; how a null
   * name is treated is decided by IPgTable.columnVisibilityFilter.
   */
  private static void installColumnsVisibilityFilter(
      InMemoryTable inMemoryTable, SqlBridgeSchema schema) {
    inMemoryTable.setRowFilter(
        IPgTable.columnVisibilityFilter(
            schema,
            // table_name, only for rows whose table_schema is the atoti schema
            row -> "atoti".equals(row[0]) ? (String) row[1] : null,
            // COLUMN_NAME is the third column of information_schema.columns
            row -> (String) row[2]));
  }

  /** Add atoti pivot/cube as table to the inMemoryTable. */
  private static void addAtotiTable(
      InMemoryTable inMemoryTable, SqlBridgeSchema schema, String pivotName) {
    // Expects the bridge schema to hold an AtotiTable for every pivot name the manager returns.
    AtotiTable atotiTable = schema.getAtotiTable(pivotName);
    // add level columns
    for (Map.Entry<String, AtotiTable.IndexedField<ILevelInfo>> levelEntry :
        atotiTable.getLevelResolver().levels().entrySet()) {
      AtotiTable.IndexedField<ILevelInfo> level = levelEntry.getValue();
      // Level rows are always reported as not nullable, and their type comes from the SQL class
      // the bridge assigns to the level; the ordinal position is the level's column index cast to
      // int.
      inMemoryTable.addRow(
          new Object[] {
            "atoti", // table_schema
            pivotName, // table_name
            levelEntry.getKey(), // column_name
            (int) level.columnIndex(), // ordinal_position
            false, // is_nullable
            resolveDataType(
                SqlLevelTypes.sqlClass(level.field())) // data_type
          });
    }

    // add measure columns
    for (Map.Entry<String, AtotiTable.IndexedField<IMeasureMember>> entry :
        atotiTable.getMeasures().entrySet()) {
      AtotiTable.IndexedField<IMeasureMember> field = entry.getValue();
      // Unlike levels, both nullability and the Java class of a measure come from its data type
      // through Types, so a measure can be reported as nullable.
      inMemoryTable.addRow(
          new Object[] {
            "atoti", // table_schema
            pivotName, // table_name
            entry.getKey(), // column_name
            (int) field.columnIndex(), // ordinal_position
            Types.isNullable(field.field().getDataType()), // is_nullable
            resolveDataType(
                Types.getTypeClass(field.field().getDataType())) // data_type
          });
    }
  }

  /** Maps for java classes the "data_type" that will be used in atoti catalog tables. */
  private static final Map<Class<?>, String> JAVA_CLASS_TO_DATA_TYPE =
      Map.ofEntries(
          Map.entry(String.class, "character varying"),
          Map.entry(Character.class, "character"),
          Map.entry(char.class, "character"),
          Map.entry(char[].class, "text"),
          Map.entry(Boolean.class, "boolean"),
          Map.entry(boolean.class, "boolean"),
          Map.entry(Short.class, "smallint"),
          Map.entry(short.class, "smallint"),
          Map.entry(Integer.class, "integer"),
          Map.entry(int.class, "integer"),
          Map.entry(Long.class, "bigint"),
          Map.entry(long.class, "bigint"),
          Map.entry(Float.class, "real"),
          Map.entry(float.class, "real"),
          Map.entry(Double.class, "double precision"),
          Map.entry(double.class, "double precision"),
          Map.entry(LocalDate.class, "date"),
          Map.entry(LocalDateTime.class, "timestamp without time zone"),
          Map.entry(LocalTime.class, "time without time zone"),
          Map.entry(ZonedDateTime.class, "timestamp with time zone"),
          Map.entry(Instant.class, "timestamp with time zone"),
          Map.entry(Date.class, "date"),
          Map.entry(Time.class, "time without time zone"),
          Map.entry(Timestamp.class, "timestamp without time zone"));

  /**
   * Looks up the exact class first, then falls back. Integer.class gives integer; char[] is in the
   * map and gives text before the array check; long[] is not, so it gives ARRAY; any other class,
   * such as BigDecimal, gives jsonb. A null class would throw, since maps built by Map.ofEntries
   * reject null keys.
   */
  private static String resolveDataType(Class<?> clazz) {
    String dataType = JAVA_CLASS_TO_DATA_TYPE.get(clazz);
    if (dataType != null) {
      return dataType;
    }
    // Reached only for array classes missing from the map.
    if (clazz.isArray()) {
      return "ARRAY";
    }
    return "jsonb";
  }
}
