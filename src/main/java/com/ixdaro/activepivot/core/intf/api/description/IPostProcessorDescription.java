package com.ixdaro.activepivot.core.intf.api.description;

import java.util.List;

/**
 * Describes a post-processor measure. This is represented in the UI as a multi-representation
 * measure (i.e with expandable representations).
 *
 */
public interface IPostProcessorDescription extends IMeasureMemberDescription, IPluginDefinition {

  /**
   * Returns the names of the post-processor underlying measure.
   * @return List of underlying measures' name (or an empty list if none are needed)
   */
  List<String> getUnderlyingMeasures();

  /**
   * Returns the name of the post-processor continuous query handlers.
   *
   * @return List of handlers' name (or an empty list if none are needed)
   */
  List<String> getContinuousQueryHandlers();

  /**
   * Sets the unique name of the underlying measure of this post-processor.
   *
   * @param underlyingMeasure An empty String or null if this post-processor doesn't need an underlying measure.
   *
   * @deprecated Since 6.1.0. Only one underlying measure can be defined this way.
   * Use {@link #setUnderlyingMeasures(List)} instead.
   */
  @Deprecated(since = "6.1.0")
  void setUnderlyingMeasures(String underlyingMeasure);

  /**
   * Sets the list of unique names of the underlying measures of this post-processor.
   *
   * @param underlyingMeasures Undelying measures
   */
  void setUnderlyingMeasures(List<String> underlyingMeasures);

  /**
   * Sets the name of the continuous query handler necessary for this post-processor (if any).
   *
   * @param continuousQueryHandler name of the continuous query handler
   *
   * @deprecated Since 6.1.0. Only one continuous query handler can be defined this way.
   * Use {@link #setContinuousQueryHandlers(List)} instead.
   */
  @Deprecated(since = "6.1.0")
  void setContinuousQueryHandlers(String continuousQueryHandler);


  /**
   * Sets the list of names of the post-processor continuous query handlers.
   *
   * @param continuousQueryHandlers names of the continuous query handlers
   */
  void setContinuousQueryHandlers(List<String> continuousQueryHandlers);

  /**
   * Returns a copy of this post-processor definition.
   *
   * @return A copy of this post-processor definition.
   */
  @Override
  IPostProcessorDescription clone();
}
