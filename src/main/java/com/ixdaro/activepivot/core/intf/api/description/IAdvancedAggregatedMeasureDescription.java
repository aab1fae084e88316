package com.ixdaro.activepivot.core.intf.api.description;

/**
 * Description of an advanced measure mapped onto several warehouse fields.
 *
 * <p>This type of measure is suitable for postprocessors and other business logic.
 *
 */
public interface IAdvancedAggregatedMeasureDescription extends IBasicAggregatedMeasureDescription {

  /**
   * Set the names of the underlying warehouse fields for the measures.
   *
   * @param fieldNames String[], field names
   * @return IAdvancedAggregatedMeasureDescription, this description
   */
  IAdvancedAggregatedMeasureDescription setFieldNames(final String[] fieldNames);

  /**
   * Get the names of the underlying warehouse fields for the measures.
   *
   * @return String[], field names
   */
  String[] getFieldNames();

  /**
   * {@inheritDoc}
   *
   * @return this description
   */
  @Override
  IAdvancedAggregatedMeasureDescription setName(String name);

  /**
   * {@inheritDoc}
   *
   * @return this description
   */
  @Override
  IAdvancedAggregatedMeasureDescription setPreProcessedAggregation(
      String preProcessedAggregationDefinition);
}
