package com.ixdaro.activepivot.copper.internal.exception;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

/**
 * Thrown when calculations defined through Copper are wrong (an unknown level, a name used twice,
 * an unsupported operation...): the user must change the definition.
 */
public class UserErrorException extends IxdaRoRuntimeException {

  /**
   * A fixed serialVersionUID keeps serialized instances readable while the class fields stay
   * unchanged.
   */
  private static final long serialVersionUID = 1L;

  /**
   * @param message what is wrong in the definition
   */
  public UserErrorException(final String message) {
    super(message);
  }

  /**
   * @param message what is wrong in the definition
   * @param cause the error that revealed it
   */
  public UserErrorException(final String message, final Throwable cause) {
    // The cause is kept so the failure that exposed the wrong definition stays in the stack trace.
    super(message, cause);
  }
}
