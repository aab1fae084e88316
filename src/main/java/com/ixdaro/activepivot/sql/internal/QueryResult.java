package com.ixdaro.activepivot.sql.internal;

import com.ixdaro.activepivot.sql.private_.calcite.GaqResultUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import org.apache.calcite.linq4j.Enumerable;
import org.apache.calcite.linq4j.Linq4j;
import org.apache.calcite.sql.type.SqlTypeName;

/**
 * The result of a SQL query, along with information about the fields of the result, so the format of
 * the result can be known.
 *
 * @param fieldDescriptions The field descriptions of the result. These include the name and data
 *     type for the field.
 * @param result The data for the query result.
 */
public record QueryResult(List<FieldDescription> fieldDescriptions, Enumerable<Object[]> result) {

  /** Return list of fields headers. */
  public List<String> headers() {
    return fieldDescriptions.stream().map(FieldDescription::fieldName).toList();
  }

  /** Return list of fields data types. */
  public List<SqlTypeName> types() {
    return fieldDescriptions.stream()
        .map(fieldDescription -> fieldDescription.dataType().getSqlTypeName())
        .toList();
  }

  /** Return query result as list of rows. */
  public List<List<Object>> rows() {
    // Date conversion is skipped entirely when no column is DATE, so the result is handed back
    // untouched and never re-wrapped.
    final Enumerable<Object[]> resultWithConvertedDates = hasDate() ? convertResultDates() : result;
    final List<List<Object>> materializedResult = new ArrayList<>();
    // Each row is materialized once here; Arrays.asList wraps the array, so the returned list has
    // a fixed size and writes go through to the row.
    for (Object[] row : resultWithConvertedDates) {
      materializedResult.add(Arrays.asList(row));
    }
    return materializedResult;
  }

  private Enumerable<Object[]> convertResultDates() {
    // Indices are computed once per call, before enumeration, and not once per row.
    final int[] dateFieldsIndices = dateFieldsIndices();
    // The selector mutates the incoming row array in place, so any other consumer of the same
    // enumerable sees converted values too.
    return result.select(
        row -> {
          for (int dateIndex : dateFieldsIndices) {
            Object value = row[dateIndex];
            // Only Integer day counts are converted; null or values already of another type pass
            // through as they are.
            if (value instanceof Integer unixDate) {
              row[dateIndex] =
                  GaqResultUtil.AtotiDateAndTimeResultUtil.unixDateToLocalDate(unixDate);
            }
          }
          return row;
        });
  }

  private boolean hasDate() {
    return fieldDescriptions.stream()
        .map(FieldDescription::dataType)
        .anyMatch(dataType -> dataType.getSqlTypeName() == SqlTypeName.DATE);
  }

  private int[] dateFieldsIndices() {
    return IntStream.range(0, fieldDescriptions.size())
        .filter(idx -> fieldDescriptions.get(idx).dataType().getSqlTypeName() == SqlTypeName.DATE)
        .toArray();
  }

  /** Create an empty query result. */
  public static QueryResult empty() {
    // No fields and no rows; headers(), types() and rows() all return empty lists.
    return new QueryResult(List.of(), Linq4j.emptyEnumerable());
  }
}
