package com.ixdaro.activepivot.core.intf.internal.copper;

import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;
import com.ixdaro.activepivot.core.intf.internal.copper.measure.IInternalCopperMeasure;

import java.util.Set;
import java.util.function.Function;

/**
 * Publishes measures.
 */
public interface IMeasurePublisher {

  /**
   * Publishes a measure.
   *
   * @param measure A measure to publish
   * @see #getOriginalMeasureInstance(IInternalCopperMeasure)
   */
  void publish(IInternalCopperMeasure measure);

  /**
   * @return The measure descriptions that should be published onto this publisher target structure.
   */
  Set<IMeasureMemberDescription> getMeasuresToPublish();

  /**
   * Returns the shared {@link IInternalCopperMeasure} instance for the given measure.
   *
   * @param measure An existing measure instance
   * @return The shared instance
   */
  IInternalCopperMeasure getOriginalMeasureInstance(IInternalCopperMeasure measure);

  /**
   * Get a measure name or an aliased measure name, and retrieve the associated measure description.
   *
   * @param measure The measure name
   * @return The measure description who corresponds to the given measure name on the cube
   */
  IMeasureMemberDescription retrieveMeasureDescription(String measure);

  /**
   * @param measure The measure for which we want the type.
   * @return The type of the measure
   */
  int getOrComputeMeasureType(IInternalCopperMeasure measure);

  /**
   * @return The current measure name provider.
   */
  Function<IInternalCopperMeasure, String> getMeasureNameProvider();

  /**
   * Like {@link #retrieveMeasureDescription(String)}, but on the cube starting description
   * instead of the current description.
   *
   * @param name the name of the measure to retrieve
   * @return the {@link IMeasureMemberDescription description} of the measure
   */
  IMeasureMemberDescription getCubeMeasureDescription(String name);
}
