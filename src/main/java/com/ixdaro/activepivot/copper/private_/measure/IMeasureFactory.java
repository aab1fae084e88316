package com.ixdaro.activepivot.copper.private_.measure;

import com.ixdaro.activepivot.core.intf.internal.copper.ContinuousQueryHandlerParameters;
import com.ixdaro.activepivot.core.intf.internal.copper.MeasureMetadata;
import com.ixdaro.activepivot.core.intf.internal.copper.measure.IInternalCopperMeasure;

import java.util.List;

/**
 * Creation rules for measures.
 *
 * @param <T> The type of measure.
 */
public interface IMeasureFactory<T extends IInternalCopperMeasure> {

  /**
   * Creates a new measure from the measure passed in parameter, with new dependencies.
   *
   * @param measure Measure on which this new one will be based.
   * @param newDependencies The new {@link IInternalCopperMeasure dependencies} to set.
   * @return A new measure based on the passed measure and with the passed dependencies.
   */
  T createFrom(final T measure, final List<IInternalCopperMeasure> newDependencies);

  /**
   * Creates a new measure from the measure passed in parameter, with a new
   * {@link ContinuousQueryHandlerParameters}.
   *
   * @param measure Measure on which this new one will be based.
   * @param continuousQueryHandlerParameters The future {@link ContinuousQueryHandlerParameters} of
   *     this measure.
   * @return A new measure based on the passed measure and with the passed parameters.
   */
  T createFrom(
      T measure, final ContinuousQueryHandlerParameters continuousQueryHandlerParameters);

  /**
   * Creates a new measure from the measure passed in parameter, with new metadata.
   *
   * @param measure Measure on which this new one will be based.
   * @param metadata Metadata to set.
   * @return A new measure based on the passed measure and with the passed metadata.
   */
  T createFrom(T measure, final MeasureMetadata metadata);

  /**
   * Returns an already existing measure similar to the one passed (i.e. with the same definition),
   * or returns that given measure.
   *
   * @param t The measure to be checked (if it is already bootstrapped or not)
   * @return A measure similar to the passed one (may be the same instance).
   */
  T bootstrap(T t);

  /**
   * Computes the default name of a measure of this type, when not given by the user.
   *
   * @param t The measure from which the name will be derived.
   * @return The name to set to this measure.
   */
  String createDefaultName(T t);
}
