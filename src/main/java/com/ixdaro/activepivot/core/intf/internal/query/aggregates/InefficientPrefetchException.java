package com.ixdaro.activepivot.core.intf.internal.query.aggregates;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

/**
 * Exception signaling an inefficient prefetch.
 *
 */
public class InefficientPrefetchException extends IxdaRoRuntimeException {
  /**
   * This fixes the serialized form, so instances written before a field change still deserialize.
   * Change it only when the serialized form changes incompatibly.
   */
  private static final long serialVersionUID = 60109L;

  /**
   * Instantiates a new InefficientPrefetchException.
   */
  public InefficientPrefetchException() {
    // Each constructor passes its arguments straight to the superclass and adds no state of its
    // own.
    super();
  }

  /**
   * Instantiates a new InefficientPrefetchException.
   *
   * @param message the exception message
   */
  public InefficientPrefetchException(final String message) {
    super(message);
  }

  /**
   * Instantiates a new InefficientPrefetchException.
   *
   * @param cause the root cause
   */
  public InefficientPrefetchException(final Throwable cause) {
    super(cause);
  }

  /**
   * Instantiates a new InefficientPrefetchException.
   *
   * @param message the exception message
   * @param cause the root cause
   */
  public InefficientPrefetchException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
