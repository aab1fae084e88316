package com.ixdaro.activepivot.copper.internal.measure.window;

import com.ixdaro.tech.aggregation.api.IAggregation;
import com.ixdaro.tech.aggregation.api.IAggregationFunction;
import com.ixdaro.tech.aggregation.api.IGenericAggregationFunction;
import com.ixdaro.tech.chunks.api.types.ContentType;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.api.function.SerializableSupplier;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

/** Create reducers for an aggregation function. */
public class AggregationToWindowTraversal {

  /** private constructor */
  private AggregationToWindowTraversal() {}

  /**
   * Get the supplier of {@link WindowReducer windows reducers} for a given aggregation plugin key.
   *
   * @param aggregationFunctionPluginKey the aggregation function plugin key
   * @param inputTypes types of input
   * @param operandNames the source field names
   * @param appendOnly whether the data is append only
   * @return a Supplier of {@link WindowReducer} using the aggregation function
   */
  public static SerializableSupplier<WindowReducer> getReducerSupplierOrThrow(
      final String aggregationFunctionPluginKey,
      final int[] inputTypes,
      final List<String> operandNames,
      boolean appendOnly) {

    // The cast assumes the plugin registered under the mapped key is an IAggregationFunction; any
    // other generic function fails here with a ClassCastException.
    final IAggregationFunction aggregationFunction =
        (IAggregationFunction)
            IGenericAggregationFunction.getFunction(
                AggregationToWindowTraversal.getAggregationFunction(
                    aggregationFunctionPluginKey, appendOnly));
    final IAggregation aggregation =
        aggregationFunction.createAggregation(operandNames, inputTypes);

    // The supplier holds the aggregation itself, so every reducer it hands out shares that one
    // aggregation instance.
    return new ReducerSupplier(aggregation);
  }

  /**
   * Maps MAX and MIN to their history-keeping variants when the data is not append only.
   */
  static protected String getAggregationFunction(String aggregationFunction, boolean appendOnly) {
    // Only MAX and MIN are remapped. When rows can be removed, the plain extreme cannot be undone,
    // so the history variant keeps past values to recompute it.
    switch (aggregationFunction) {
      case "MAX":
        return appendOnly ? "MAX" : "MAX_HISTORY";
      case "MIN":
        return appendOnly ? "MIN" : "MIN_HISTORY";
      default:
        return aggregationFunction;
    }
  }

  /** Create reducers for an aggregation function. */
  @AllArgsConstructor
  @EqualsAndHashCode
  public static class ReducerSupplier implements SerializableSupplier<WindowReducer> {

    private static final long serialVersionUID = -5880265756582990225L;

    /** the aggregation */
    protected final IAggregation aggregation;

    @Override
    public WindowReducer get() {
      final boolean isNullable = Types.isNullable(this.aggregation.getInputDataType());
      // Reducer choice depends only on the aggregation input type. Every array type goes to the
      // vector reducer, and any other type falls back to generic object reads.
      switch (ContentType.fromType(this.aggregation.getInputDataType())) {
        case INTEGER:
          return isNullable
              ? new ToIntNullableWindowReducer(this.aggregation)
              : new ToIntWindowReducer(this.aggregation);
        case LONG:
          return isNullable
              ? new ToLongNullableWindowReducer(this.aggregation)
              : new ToLongWindowReducer(this.aggregation);
        case FLOAT:
          return isNullable
              ? new ToFloatNullableWindowReducer(this.aggregation)
              : new ToFloatWindowReducer(this.aggregation);
        case DOUBLE:
          return isNullable
              ? new ToDoubleNullableWindowReducer(this.aggregation)
              : new ToDoubleWindowReducer(this.aggregation);
        case BOOLEAN:
          return isNullable
              ? new ToBooleanNullableWindowReducer(this.aggregation)
              : new ToBooleanWindowReducer(this.aggregation);
        case DOUBLE_ARRAY:
        case FLOAT_ARRAY:
        case LONG_ARRAY:
        case INTEGER_ARRAY:
        case STRING_ARRAY:
        case OBJECT_ARRAY:
        case BOOLEAN_ARRAY:
          return new ToVectorWindowReducer(this.aggregation);
        default:
          return new ToObjectWindowReducer(this.aggregation);
      }
    }
  }
}
