package com.ixdaro.activepivot.core.intf.api.description;

import com.ixdaro.tech.core.api.util.IClone;

import java.util.List;

/**
 * Describes the measures of a cube. They can be either native, aggregated, multi-representation or
 * post-processor.
 *
 */
public interface IMeasuresDescription  extends IClone<IMeasuresDescription>, IDescriptionWithImports<IMeasureMemberDescription> {

  /**
   * Returns the post-processor measures.
   *
   * @return {@link List} of {@link IPostProcessorDescription}.
   */
  List<IPostProcessorDescription> getPostProcessorsDescription();

  /**
   * Returns the list of measures aggregated using an aggregation function.
   *
   * @return {@link List} of {@link IAggregatedMeasureDescription}.
   */
  List<IAggregatedMeasureDescription> getAggregatedMeasuresDescription();

  /**
   * Returns the list of measures that aggregate using a more advanced aggregation function.
   *
   * @return {@link List} of {@link IAdvancedAggregatedMeasureDescription}
   */
  List<IAdvancedAggregatedMeasureDescription> getAdvancedAggregatedMeasuresDescription();

  /**
   * Returns the default measures.
   *
   * @return The default measures
   */
  String[] getDefaultMeasures();

  /**
   * @return The list of native measures.
   */
  List<INativeMeasureDescription> getNativeMeasures();

  /**
   * @param nativeMeasures The native measures to set.
   */
  void setNativeMeasures(List<INativeMeasureDescription> nativeMeasures);

  /**
   * @param postProcessorsDescription The post-processors to set.
   */
  void setPostProcessorsDescription(List<IPostProcessorDescription> postProcessorsDescription);

  /**
   * @param aggregatedMeasuresDescription The aggregated measures to set.
   */
  void setAggregatedMeasuresDescription(List<IAggregatedMeasureDescription> aggregatedMeasuresDescription);

  /**
   * @param advancedAggregatedMeasuresDescription The advanced aggregated measures to set.
   */
  void setAdvancedAggregatedMeasuresDescription(List<IAdvancedAggregatedMeasureDescription> advancedAggregatedMeasuresDescription);

  /**
   * @param defaultMeasures array of default measures
   * @see #getDefaultMeasures()
   */
  void setDefaultMeasures(String[] defaultMeasures);
}
