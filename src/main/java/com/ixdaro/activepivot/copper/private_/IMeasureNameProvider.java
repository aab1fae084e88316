package com.ixdaro.activepivot.copper.private_;

import com.ixdaro.activepivot.core.intf.api.description.IActivePivotDescription;
import com.ixdaro.activepivot.core.intf.internal.copper.measure.IInternalCopperMeasure;
import com.ixdaro.tech.core.api.registry.IPluginValue;

/**
 * Interface used to generate the name of the aggregated measures corresponding to Copper measures.
 */
public interface IMeasureNameProvider {

  /** A constant to access the default implementation of this interface {@link IFactory}. */
  String DEFAULT = "default";

  /**
   * A function that generates the name of the aggregated measure associated with the given Copper
   * measure. The resulting name must prefix the name given by the function {@link
   * IInternalCopperMeasure#getName()}.
   *
   * @param measure the Copper measure
   * @return the name of the aggregated measure
   */
  String generateName(IInternalCopperMeasure measure);

  /** Factory creating {@link IMeasureNameProvider} instances. */
  interface IFactory extends IPluginValue {

    /**
     * Builds a provider for the given cube description and application id.
     */
    IMeasureNameProvider create(IActivePivotDescription pivotDescription, String applicationId);
  }
}
