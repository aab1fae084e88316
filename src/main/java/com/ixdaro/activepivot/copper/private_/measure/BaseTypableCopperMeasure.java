/*
 * Lets a measure's output type be chosen by a literal type name: withType(String) turns the name
 * into its int type code and passes it to the int overload of withType. The constructor only
 * forwards to the base class, and buildTypeOverrideError gives subclasses a shared error for a
 * second type selection.
 */
package com.ixdaro.activepivot.copper.private_.measure;

import com.ixdaro.activepivot.copper.api.CopperMeasure;
import com.ixdaro.activepivot.copper.api.CopperTypableMeasure;
import com.ixdaro.activepivot.copper.internal.exception.UserErrorException;
import com.ixdaro.activepivot.core.intf.internal.copper.ContinuousQueryHandlerParameters;
import com.ixdaro.activepivot.core.intf.internal.copper.MeasureMetadata;
import com.ixdaro.activepivot.core.intf.internal.copper.measure.IInternalCopperMeasure;
import com.ixdaro.database.api.types.impl.LiteralType;

import java.util.List;

/**
 * Superclass of all {@link CopperTypableMeasure} implementations.
 */
public abstract class BaseTypableCopperMeasure extends BaseCopperMeasure
    implements CopperTypableMeasure {
  /**
   * Null metadata or null query handler parameters get their defaults in the base constructor.
   */
  protected BaseTypableCopperMeasure(
      final List<IInternalCopperMeasure> dependencies,
      final MeasureMetadata metadata,
      final ContinuousQueryHandlerParameters continuousQueryHandlerParameters) {
    super(dependencies, metadata, continuousQueryHandlerParameters);
  }

  @Override
  public CopperMeasure withType(final String literalTypeString) {
    try {
      // The try also covers the int overload, so its runtime failures are wrapped too.
      return withType(LiteralType.checkAndGetType(literalTypeString).getType());
    } catch (RuntimeException e) {
      // Keeps the original message and cause, reported as a user error.
      throw new UserErrorException(e.getMessage(), e);
    }
  }

  /**
   * Only builds the exception; the caller must throw it.
   */
  protected UserErrorException buildTypeOverrideError() {
    return new UserErrorException(
        "Trying to override the output type of a measure for which the type has already been selected by the user.");
  }
}
