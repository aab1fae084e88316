package com.ixdaro.activepivot.core.intf.api.description;

/**
 * Description of a basic aggregated measure.
 *
 */
public interface IBasicAggregatedMeasureDescription
        extends IMeasureMemberDescription, IPropertiesDefinition {
    /**
     * Returns the name of the measure
     *
     * @return the name of the measure
     */
    @Override
    String getName();

    /**
     * Narrows the return type so chained setters keep the measure type.
     */
    @Override
    IBasicAggregatedMeasureDescription setName(final String name);

    /**
     * See {@link #getPreProcessedAggregation()}.
     *
     * @param preProcessedAggregationDefinition the preprocessor definition to use on the partial aggregates.
     * @return this
     */
    IBasicAggregatedMeasureDescription setPreProcessedAggregation(
            final String preProcessedAggregationDefinition);

    /**
     * Name of the {@code IPreProcessedAggregationDefinition} referenced in the catalog.
     * <p>
     * Let to {@code null} for no preprocessing.
     *
     * @return the preprocessor definition to use on the partial aggregates.
     */
    String getPreProcessedAggregation();
}
