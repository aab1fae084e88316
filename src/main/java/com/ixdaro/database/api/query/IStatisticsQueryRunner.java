package com.ixdaro.database.api.query;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Gives table sizes, column cardinality estimates and per-partition statistics; the estimates may
 * throw CannotEstimateColumnCardinalityException when statistics do not allow them.
 */
public interface IStatisticsQueryRunner {
  /**
   * Compute the size of the specified table.
   *
   * @param tableName the table name
   * @return the table size.
   */
  long computeTableSize(String tableName);

  /**
   * Estimates the cardinality of a column (distinct values count).
   *
   * <p>Delegates to {@link #estimateColumnCardinality(String, List)} with the single field of the
   * given column.
   *
   * @param tableField The column to use to compute the column cardinality
   * @return The estimated cardinality of the column.
   * @throws CannotEstimateColumnCardinalityException if the statistics are not in a state from
   *     which the estimation is possible.
   */
  default long estimateColumnCardinality(StoreField tableField)
      throws CannotEstimateColumnCardinalityException {
    // Wraps the single field name in a one-element path list, so the estimate for one column is
    // the same as for a composite column made of that field alone.
    return estimateColumnCardinality(
        tableField.getStore(), Collections.singletonList(FieldPath.of(tableField.getName())));
  }

  /**
   * Estimates the cardinality of a column composed of the specified fields (distinct values count).
   *
   * @param storeName The store containing the column.
   * @param tableFields The paths of the fields forming the column to use to compute the column
   *     cardinality
   * @return The estimated cardinality of the column.
   * @throws CannotEstimateColumnCardinalityException if the statistics are not in a state from
   *     which the estimation is possible.
   */
  long estimateColumnCardinality(String storeName, List<FieldPath> tableFields)
      throws CannotEstimateColumnCardinalityException;

  /**
   * Returns an approximation of the set of all distinct values in the specified field, based on
   * collected statistics.
   *
   * <p>The returned value set is not guaranteed to include all existing values.
   */
  Set<Object> getApproximateDistinctValues(StoreField field);

  /**
   * @return The complete statistics of all the tables.
   */
  Map<String, List<PartitionStatistics>> getTablesStatistics();

  /**
   * @return The complete statistics of the table.
   */
  List<PartitionStatistics> getTableStatistics(String table);

  /**
   * Declared as a runtime exception, so the throws clauses are documentation and callers are not
   * forced to catch it.
   */
  final class CannotEstimateColumnCardinalityException extends IxdaRoRuntimeException {
    /**
     * Keep this constant fixed unless the serialized form changes on purpose, since serialized
     * instances are checked against it.
     */
    private static final long serialVersionUID = 60100L;

    /**
     * Create a new instance with the given detailed message.
     *
     * @param message the message detailing the error.
     */
    public CannotEstimateColumnCardinalityException(String message) {
      super(message);
    }
  }
}
