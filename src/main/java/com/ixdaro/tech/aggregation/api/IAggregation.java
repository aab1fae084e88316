package com.ixdaro.tech.aggregation.api;

import com.ixdaro.tech.chunks.api.arrays.IArrayWriter;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;

import java.util.Collections;
import java.util.List;

/**
 * API of any aggregation that have to run while records, and/or aggregate records are iterated over,
 * for cache calculation and recalculation of aggregate records caused by fact or record updates.
 *
 */

public interface IAggregation extends IGenericAggregation {

  /**
   * @return the aggregated column where this aggregator operates (if any)
   */
  String getFieldName();

  /**
   * @return All columns identifiers of the aggregation.
   */
  @Override
  default List<String> getSourceIdentifiers() {
    // The field name is the only source identifier, so the identifier list always has exactly one
    // element.
    return Collections.singletonList(getFieldName());
  }

  /**
   * @see #getSourceTypes()
   * @return the expected type of the aggregated column
   */
  int getInputDataType();

  /**
   * @return All input types for this aggregation, indexed by their source identifiers.
   */
  @Override
  default int[] getSourceTypes() {
    // Must stay in step with getSourceIdentifiers: one type for the single field.
    return new int[] { getInputDataType() };
  }

  /**
   * Binds an aggregation operation to a column.
   *
   * @param source the column to aggregate. The method returns null if the aggregation is only for
   *                 reaggregation, and no cache is required (e.g. ExternalFunction)
   * @param aggregates The writer of values to aggregate
   * @return the aggregation operation bound to a column
   */
  IAggregationBinding bindSource(IPositionalReader source, IArrayWriter aggregates);

  /**
   * Binds an aggregation operation to a columns.
   *
   * @param sources The readers of values to aggregate
   * @param aggregates The writer of values to aggregate
   * @return the aggregation operation bound to columns
   */
  @Override
  default IAggregationBinding bindSources(IPositionalReader[] sources, IArrayWriter aggregates) {
    // Only one reader is allowed; any extra readers are ignored when assertions are disabled.
    assert sources.length == 1;
    return bindSource(sources[0], aggregates);
  }

  /** @return how this aggregation operates */
  @Override
  IAggregationFunction getAggregationFunction();

}
