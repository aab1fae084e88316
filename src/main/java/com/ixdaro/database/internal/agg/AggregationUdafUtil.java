/*
 * Wraps the parameter columns of a user-defined aggregation into one positional reader, pairing
 * each column with the undictionarized data type of its field type.
 */
package com.ixdaro.database.internal.agg;

import com.ixdaro.database.internal.agg.function.impl.SimpleCompositeReadableColumnFakingArrayReader;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.chunks.api.types.IFieldType;

import java.util.List;

public class AggregationUdafUtil {
  private AggregationUdafUtil() {}

  /**
   * Create a new {@link IPositionalReader} for the parameters of a custom user defined aggregation.
   */
  public static IPositionalReader createUdafReader(
      List<IPositionalReader> columns, List<IFieldType> types) {
    // Columns and types are paired by index, so both lists must give the parameters in the same
    // order.
    return new SimpleCompositeReadableColumnFakingArrayReader(
        columns.toArray(IPositionalReader[]::new),
        types.stream().mapToInt(IFieldType::getUndictionarizedDataType).toArray());
  }
}
