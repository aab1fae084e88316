package com.ixdaro.activepivot.sql.private_.calcite;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.sql.internal.QueryContext;

import java.util.Map;

import lombok.experimental.UtilityClass;

/** Utility methods for calcite tables. */
@UtilityClass
public class TableUtils {

  /**
   * Checks if the given column is visible, given the provided query context.
   *
   * @param atotiTable The atoti table.
   * @param columnName The column name.
   * @param ctx The query context containing the visibility information.
   * @return if the given column is visible.
   */
  public static boolean isColumnVisible(AtotiTable atotiTable, String columnName, QueryContext ctx) {
    Map<HierarchyIdentifier, Boolean> visibilities = ctx.getVisibilities(atotiTable.getPivot().getId());
    // An empty visibility map means no restriction applies, so every column is visible.
    if (visibilities.isEmpty()) {
      return true;
    }

    ILevelInfo level = atotiTable.retrieveLevelInfo(columnName);
    if (level == null) {
      // It can be a measure, measures are always visible.
      return true;
    }

    // Hierarchies missing from the map are visible by default; only an explicit false hides a
    // level column.
    return visibilities
        .getOrDefault(level.getHierarchyInfo().getIdentifier(), true);
  }
}
