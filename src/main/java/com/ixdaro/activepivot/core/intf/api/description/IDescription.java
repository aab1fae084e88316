package com.ixdaro.activepivot.core.intf.api.description;

import java.io.Serializable;

/**
 * Generic description of an object.
 *
 */
public interface IDescription extends Serializable {

  /**
   * Validates this {@link IDescription}.
   *
   * @throws DescriptionException if the {@link IDescription} is not valid
   */
  void validate(final Object... parameters) throws DescriptionException;

  /**
   * The cast is unchecked; a parameter of the wrong type fails with ClassCastException where the
   * result is used, not here.
   */
  @SuppressWarnings("unchecked")
  default <T> T getValidationParameter(final Object[] parameters, final int idx) {
    // An index at or past the end returns null instead of throwing, so validation parameters are
    // optional; a negative index is not covered by this check.
    if (idx < parameters.length) {
      return (T) parameters[idx];
    }

    // Also reached when fewer parameters were passed than expected.
    return null;
  }
}
