package com.ixdaro.tech.aggregation.api;

import java.util.List;

/**
 * The way to aggregate a record column over its records.
 *
 */
public interface IAggregationFunction extends IGenericAggregationFunction {

  /**
   * Name of the AVG plugin.
   */
  String AVG_FUNCTION_PLUGIN_KEY                 = "AVG";

  /**
   * Name of the MEDIAN plugin.
   */
  String MEDIAN_FUNCTION_PLUGIN_KEY              = "MEDIAN";

  /**
   * Name of the MIN plugin.
   */
  String MIN_FUNCTION_PLUGIN_KEY                 = "MIN";

  /**
   * Name of the MIN_HISTORY plugin.
   */
  String MIN_HISTORY_FUNCTION_PLUGIN_KEY         = "MIN_HISTORY";

  /**
   * Name of the MIN_APPEND_ONLY plugin.
   */
  String MIN_APPEND_ONLY_FUNCTION_PLUGIN_KEY     = "MIN_APPEND_ONLY";

  /**
   * Name of the MAX plugin.
   */
  String MAX_FUNCTION_PLUGIN_KEY                 = "MAX";

  /**
   * Name of the MAX_HISTORY plugin.
   */
  String MAX_HISTORY_FUNCTION_PLUGIN_KEY         = "MAX_HISTORY";

  /**
   * Name of the MAX_APPEND_ONLY plugin.
   */
  String MAX_APPEND_ONLY_FUNCTION_PLUGIN_KEY     = "MAX_APPEND_ONLY";

  /**
   * Name of the SUM plugin.
   */
  String SUM_FUNCTION_PLUGIN_KEY                 = "SUM";

  /**
   * Name of the COUNT plugin.
   */
  String COUNT_FUNCTION_PLUGIN_KEY               = "COUNT";

  /**
   * Name of the SHORT plugin.
   */
  String SHORT_FUNCTION_PLUGIN_KEY               = "SHORT";

  /**
   * Name of the TIMESTAMP plugin.
   */
  String TIMESTAMP_FUNCTION_PLUGIN_KEY           = "TIMESTAMP";

  /**
   * Name of the GROSS_SUM plugin.
   */
  String GROSS_SUM_FUNCTION_PLUGIN_KEY           = "GROSS_SUM";

  /**
   * Name of the COPY plugin.
   */
  String COPY_FUNCTION_PLUGIN_KEY                = "COPY";

  /**
   * Name of the MULTIPLY plugin.
   */
  String MULTIPLY_FUNCTION_PLUGIN_KEY            = "MULTIPLY";

  /**
   * Name of the LONG plugin.
   */
  String LONG_FUNCTION_PLUGIN_KEY                = "LONG";

  /**
   * Name of the SQ_SUM plugin.
   */
  String SQUARE_SUM_FUNCTION_PLUGIN_KEY          = "SQ_SUM";

  /**
   * Name of the DISTINCT_COUNT plugin.
   */
  String DISTINCT_COUNT_PLUGIN_KEY               = "DISTINCT_COUNT";

  /**
   * Name of the DISTINCT_COUNT_HISTORY plugin.
   */
  String DISTINCT_COUNT_HISTORY_PLUGIN_KEY       = "DISTINCT_COUNT_HISTORY";

  /**
   * Name of the SINGLE_VALUE plugin.
   */
  String SINGLE_VALUE_PLUGIN_KEY                 = "SINGLE_VALUE";

  /**
   * Name of the POP_VAR plugin.
   */
  String POPULATION_VAR_PLUGIN_KEY               = "POP_VAR";

  /**
   * Name of the POP_STD plugin.
   */
  String POPULATION_STD_PLUGIN_KEY               = "POP_STD";

  /**
   * Name of the SAMPLE_VAR plugin.
   */
  String SAMPLE_VAR_PLUGIN_KEY                   = "SAMPLE_VAR";

  /**
   * Name of the SAMPLE_STD plugin.
   */
  String SAMPLE_STD_PLUGIN_KEY                   = "SAMPLE_STD";

  /**
   * Name of the COMPARABLE_MAX plugin.
   */
  String COMPARABLE_MAX_PLUGIN_KEY               = "COMPARABLE_MAX";

  /**
   * Creates an aggregation for the given identifiers and types.
   *
   * @param identifiers identifiers of the source columns of the aggregation
   * @param types the expected types of the input data
   * @return the aggregation corresponding to the identifiers
   */
  @Override
  IAggregation createAggregation(List<String> identifiers, final int[] types);

  /**
   * Retrieves the common type of an aggregation for a source field.
   *
   * @param aggregationFunctionKey the plugin key of the aggregation function.
   * @param fieldType the source field type.
   * @return the common type.
   */
  public static int retrieveType(
      final String aggregationFunctionKey,
      final int fieldType) {
    final IGenericAggregationFunction aggregationFunction = IGenericAggregationFunction
        .getFunction(aggregationFunctionKey);
    // The single field type is wrapped in an array because getAggregatedType takes the types of
    // all source fields.
    return aggregationFunction.getAggregatedType(new int[] { fieldType });
  }

}
