package com.ixdaro.activepivot.copper.internal;

import com.ixdaro.activepivot.copper.internal.exception.UserErrorException;
import com.ixdaro.activepivot.copper.private_.PropertiesCodec;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.measures.MeasuresUtil;
import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;
import com.ixdaro.activepivot.core.intf.api.description.IPostProcessorDescription;
import com.ixdaro.activepivot.core.intf.internal.copper.ContinuousQueryHandlerParameters;
import com.ixdaro.activepivot.core.intf.internal.copper.IInternalCopperContext;
import com.ixdaro.activepivot.core.intf.internal.copper.MeasureMetadata;
import com.ixdaro.activepivot.core.intf.internal.copper.measure.IInternalCopperMeasure;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import java.util.List;
import java.util.Properties;

/**
 * Helpers shared by the Copper contexts and measures.
 */
public final class ContextUtils {

  private ContextUtils() {}

  /**
   * @param measures measures
   * @param context the context naming them
   * @return the names of the measures in the cube, in the same order
   */
  public static List<String> getMeasureNames(
      final List<? extends IInternalCopperMeasure> measures, final IInternalCopperContext context) {
    return measures.stream().map(context::getMeasureName).toList();
  }

  /**
   * A measure given a name by the user is published on its own, under that name, instead of being
   * merged into the measures that use it.
   *
   * @param measure a measure
   * @return whether the measure is published on its own
   */
  public static boolean shouldBePublished(final IInternalCopperMeasure measure) {
    return measure.getMetadata().isUserSpecified(MeasureMetadata.UserSpecific.NAME);
  }

  /**
   * @param measure a measure
   * @param type the expected class
   * @param <T> the expected type
   * @return the measure as that type, or null if it is not one
   */
  public static <T extends IInternalCopperMeasure> T getTypedMeasureOrNull(
      final IInternalCopperMeasure measure, final Class<T> type) {
    return type.isInstance(measure) ? type.cast(measure) : null;
  }

  /**
   * Adds what was being done to an error: a user error stays a user error.
   *
   * @param e the error
   * @param message what was being done
   * @return the exception to throw
   */
  public static RuntimeException wrapException(final RuntimeException e, final String message) {
    if (e instanceof UserErrorException) {
      return new UserErrorException(message + ": " + e.getMessage(), e);
    }
    return new IxdaRoRuntimeException(message, e);
  }

  /**
   * Starts the properties of a post-processor reading the given measures: when the default
   * continuous query handlers are kept, it inherits those of the underlying post-processors, then
   * takes the additional ones.
   *
   * @param context the context
   * @param parameters the continuous query handler parameters of the measure
   * @param underlyingMeasures the measures read by the post-processor
   * @return the codec writing the properties
   */
  public static PropertiesCodec createPropertiesFromUnderlying(
      final IInternalCopperContext context,
      final ContinuousQueryHandlerParameters parameters,
      final List<IInternalCopperMeasure> underlyingMeasures) {
    final PropertiesCodec codec = new PropertiesCodec(new Properties());
    if (parameters.keepDefaultHandlers()) {
      for (final String name : getMeasureNames(underlyingMeasures, context)) {
        // Native measures have no post-processor, hence no handler to inherit.
        if (MeasuresUtil.isNativeMeasure(name)) {
          continue;
        }
        final IMeasureMemberDescription description =
            context.getMeasurePublisher().retrieveMeasureDescription(name);
        if (description instanceof IPostProcessorDescription ppDescription) {
          codec.addContinuousQueryHandlerKeys(
              new PropertiesCodec(ppDescription.getProperties()).readContinuousQueryHandlerKeys());
        }
      }
    }
    codec.addContinuousQueryHandlerKeys(parameters.additionalContinuousQueryHandlers());
    return codec;
  }
}
