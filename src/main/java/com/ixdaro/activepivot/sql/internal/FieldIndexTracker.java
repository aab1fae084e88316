package com.ixdaro.activepivot.sql.internal;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.sql.internal.memory.AdditionalSchema;
import com.ixdaro.activepivot.sql.internal.memory.SqlTableDescription;
import com.ixdaro.activepivot.sql.private_.calcite.AtotiTable;

import jakarta.annotation.Nullable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/// Tracks field indices for the tables that are accessible from the SQL API (i.e.: all ActivePivots
/// and all additional SQL schemas).
///
/// Can be used to compute the field number associated to a field origin.
class FieldIndexTracker {
  /**
   * Table path to field name to 1-based column number.
   */
  private final Map<TablePath, Map<String, Short>> fieldIndicesByTablePath = new HashMap<>();

  /// Constructor, initializing the field indices for all input managers and schemas.
  public FieldIndexTracker(IActivePivotManager manager, IAtotiSqlExecutor.LevelNameMode levelNameMode, List<AdditionalSchema> additionalSchemas) {
    registerAtotiFields(manager, levelNameMode);
    registerAdditionalSchemasFields(additionalSchemas);
  }

  /**
   * Registers one table per pivot under the path ["atoti", pivot]. Levels take numbers first, then
   * measures follow. For example, 2 levels and 3 measures give levels 1 and 2 and measures 3 to 5.
   * Numbering follows the iteration order of the returned maps.
   */
  private void registerAtotiFields(IActivePivotManager manager, IAtotiSqlExecutor.LevelNameMode levelNameMode) {
    for (String pivot : manager.getActivePivots().keySet()) {
      final TablePath tablePath = new TablePath("atoti", pivot);
      final Map<String, Short> fieldIndices = new HashMap<>();
      // Numbers start at 1; the value is a short, so it wraps past 32767 fields.
      short columnNumber = 1;
      final Map<String, IMeasureMember> measureMap = AtotiTable.createExposedMeasures(
          manager.getActivePivot(pivot));
      for (final Map.Entry<String, ILevelInfo> levelEntry : AtotiTable.getLevelInfos(
          manager.getActivePivot(pivot),
          levelNameMode,
          measureMap.keySet()).canonical().entrySet()) {
        // The keys of measureMap are passed to getLevelInfos, and measures are numbered after the
        // levels.
        fieldIndices.put(levelEntry.getKey(), columnNumber);
        columnNumber++;
      }
      for (Map.Entry<String, IMeasureMember> entry : measureMap.entrySet()) {
        fieldIndices.put(entry.getKey(), columnNumber);
        columnNumber++;
      }
      // A pivot path can be overwritten by an additional schema that has the same path.
      fieldIndicesByTablePath.put(tablePath, fieldIndices);
    }
  }

  private void registerAdditionalSchemasFields(List<AdditionalSchema> additionalSchemas) {
    for (AdditionalSchema schema : additionalSchemas) {
      final String schemaName = schema.schemaDescription().schemaName();
      for (final SqlTableDescription table : schema.schemaDescription().tableDescriptions()) {
        fieldIndicesByTablePath.put(new TablePath(schemaName, table.tableName()),
            buildFieldIndicesForInMemoryTable(table));
      }
    }
  }

  private Map<String, Short> buildFieldIndicesForInMemoryTable(SqlTableDescription tableDescription) {
    List<FieldDescription> columns = tableDescription.columnDescriptions();
    final Map<String, Short> fieldIndices = HashMap.newHashMap(columns.size());
    // Columns are numbered 1-based in declaration order: the first column gets 1.
    for (short i = 0; i < columns.size(); i++) {
      fieldIndices.put(columns.get(i).fieldName(), (short) (i + 1));
    }
    return fieldIndices;
  }

  /// Extracts the field column number from the given origin.
  /// Returns an empty optional if no such field exists.
  Optional<Short> extractFieldColumnNumber(@Nullable List<String> fieldOrigin) {
    // A null or empty origin has no table path, so it yields empty instead of failing.
    if (fieldOrigin == null || fieldOrigin.isEmpty()) {
      return Optional.empty();
    }
    final TablePath tablePath = TablePath.fromFieldOrigin(fieldOrigin);
    final Map<String, Short> fieldIndices = fieldIndicesByTablePath.get(tablePath);
    if (fieldIndices == null) {
      return Optional.empty();
    }
    // The last element of the origin is the field name and the elements before it form the table
    // path. For example, [atoti, Cube, Price] looks up Price in [atoti, Cube].
    final String fieldName = fieldOrigin.getLast();
    return Optional.ofNullable(fieldIndices.get(fieldName));
  }

  /// Represents the path to a table as a list of strings.
  private record TablePath(List<String> path) {
    /**
     * Arrays.asList keeps equals/hashCode list-based, so a path built from varargs matches one
     * built from a subList.
     */
    public TablePath(String... path) {
      this(Arrays.asList(path));
    }

    /// Extracts the [TablePath] from the given field origin.
    public static TablePath fromFieldOrigin(List<String> fieldOrigins) {
      return new TablePath(fieldOrigins.subList(0, fieldOrigins.size() - 1));
    }
  }

}
