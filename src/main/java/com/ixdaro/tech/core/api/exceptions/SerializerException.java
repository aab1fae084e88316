package com.ixdaro.tech.core.api.exceptions;

/** Thrown when an object cannot be serialized or deserialized. */
public class SerializerException extends IxdaRoException {

  /**
   * Changing this value makes instances serialized before the change fail to deserialize.
   */
  private static final long serialVersionUID = 60_000L;

  public SerializerException(final String message) {
    super(message);
  }

  public SerializerException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
