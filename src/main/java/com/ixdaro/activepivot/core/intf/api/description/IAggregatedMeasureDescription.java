package com.ixdaro.activepivot.core.intf.api.description;

/**
 * Description of a basic aggregated measure mapped onto a single warehouse field.
 *
 */
public interface IAggregatedMeasureDescription extends IBasicAggregatedMeasureDescription {

  /**
   * {@inheritDoc}
   *
   * @return this description
   */
  @Override
  IAggregatedMeasureDescription setName(String name);

  /**
   * {@inheritDoc}
   *
   * @return this description
   */
  @Override
  IAggregatedMeasureDescription setPreProcessedAggregation(
      String preProcessedAggregationDefinition);

  /**
   * See {@link #getFieldName()}.
   *
   * @return this description
   */
  IAggregatedMeasureDescription setFieldName(String fieldName);

  /**
   * Returns the name of the warehouse field mapped on the measure.
   *
   * @return the name of the field
   */
  String getFieldName();
}
