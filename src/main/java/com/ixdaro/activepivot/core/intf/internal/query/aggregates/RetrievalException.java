package com.ixdaro.activepivot.core.intf.internal.query.aggregates;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

/** Thrown when a retrieval of aggregates fails. */
public class RetrievalException extends IxdaRoRuntimeException {

  /**
   * Changing this value makes instances serialized earlier fail to deserialize.
   */
  private static final long serialVersionUID = 60109L;

  public RetrievalException(final String message) {
    super(message);
  }

  public RetrievalException(final String message, final Throwable cause) {
    super(message, cause);
  }

}
