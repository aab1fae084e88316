package com.ixdaro.activepivot.postgre.internal;

import com.ixdaro.activepivot.postgre.internal.catalog.PgColumn;
import com.ixdaro.activepivot.postgre.internal.types.IPgDataType;
import com.ixdaro.activepivot.sql.internal.FieldDescription;
import com.ixdaro.activepivot.sql.internal.QueryContext;
import com.ixdaro.activepivot.sql.internal.memory.DataFeeder;
import com.ixdaro.activepivot.sql.internal.memory.SqlTableDescription;
import com.ixdaro.activepivot.sql.private_.calcite.AtotiTable;
import com.ixdaro.activepivot.sql.private_.calcite.SqlBridgeSchema;
import com.ixdaro.activepivot.sql.private_.calcite.TableUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.calcite.DataContext;

/** Interface for PostgreSQL tables in the PgProtocol layer of the bridge */
public interface IPgTable {

  /**
   * Converts the table object to a description containing only schema information for internal use
   *
   * @return the description of the table
   */
  default SqlTableDescription description() {
    return new SqlTableDescription(
        tableName(),
        columns().stream()
            .map(t -> new FieldDescription(t.columnName(), t.pgDataType().getCalciteType()))
            .toList());
  }

  /**
   * Returns the index (starting from 1) of the column identified by name, or 0 if it cannot be
   * found.
   *
   * @param columnName The name of the column to search for
   * @return The index of the column starting from 1, or 0 if it cannot be found
   */
  default int indexOf(String columnName) {
    // List.indexOf returns -1 when the name is absent, so adding 1 gives 0 for a missing column
    // and 1-based positions otherwise; for example the third column gives 3.
    return columns().stream().map(PgColumn::columnName).toList().indexOf(columnName) + 1;
  }

  /**
   * Returns the type of the column at the given position in the list of columns.
   *
   * @param columnNumber The position of the column in the list of columns
   * @return The type of the column
   */
  default IPgDataType typeOf(int columnNumber) {
    // Unlike indexOf, this takes a 0-based position, so a result of indexOf must be decremented
    // before it is passed here.
    return columns().get(columnNumber).pgDataType();
  }

  String tableName();

  List<PgColumn> columns();

  /** Loads data from the table. */
  DataFeeder feeder();

  static Function<DataContext, Predicate<Object[]>> columnVisibilityFilter(
      final SqlBridgeSchema sqlBridgeSchema,
      final Function<Object[], String> pivotNameExtractor,
      final Function<Object[], String> columnNameExtractor) {
    // The predicate is built once per query from the query's DataContext, so the table cache below
    // lives for one query only.
    return root -> {
      final QueryContext ctx = (QueryContext) root.get("sqlBridgeQueryContext");
      if (ctx == null) {
        // Without a bridge query context no filter is returned at all, and callers receive null
        // rather than an accept-all predicate.
        return null;
      } else {
        final Map<String, AtotiTable> tableCache = new HashMap<>();
        return row -> {
          final String pivotName = pivotNameExtractor.apply(row);
          if (pivotName == null) {
            // Rows with no pivot name are kept, as are rows whose table cannot be resolved.
            return true;
          }
          final AtotiTable atotiTable =
              tableCache.computeIfAbsent(pivotName, sqlBridgeSchema::getAtotiTable);
          if (atotiTable == null) {
            return true; // Unknown table is visible
          }
          return TableUtils.isColumnVisible(atotiTable, columnNameExtractor.apply(row), ctx);
        };
      }
    };
  }
}
