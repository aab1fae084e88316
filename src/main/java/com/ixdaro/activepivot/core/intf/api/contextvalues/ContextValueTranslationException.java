package com.ixdaro.activepivot.core.intf.api.contextvalues;

import com.ixdaro.tech.core.api.exceptions.IxdaRoException;

/**
 * Thrown when a context value cannot be translated from or to its text form.
 */
public class ContextValueTranslationException extends IxdaRoException {

  /**
   * Kept fixed so serialized instances still read back after the class is recompiled.
   */
  private static final long serialVersionUID = 60109L;

  /** Key of the context value in error, {@code null} if unknown. */
  private final String contextValueKey;

  /** Text value that could not be translated, {@code null} if unknown. */
  private final String contextValueValue;

  /**
   * @param message why the translation failed
   * @param contextValueKey key of the context value in error, may be {@code null}
   * @param contextValueValue text value that could not be translated, may be {@code null}
   * @param cause the cause, may be {@code null}
   */
  public ContextValueTranslationException(
      final String message,
      final String contextValueKey,
      final String contextValueValue,
      final Throwable cause) {
    // The superclass keeps the message and cause. The key and value are kept here so a handler can
    // report which entry failed, and either of them may be null.
    super(message, cause);
    this.contextValueKey = contextValueKey;
    this.contextValueValue = contextValueValue;
  }

  /** @return the key of the context value in error, {@code null} if unknown */
  public String getContextValueKey() {
    return this.contextValueKey;
  }

  /** @return the text value that could not be translated, {@code null} if unknown */
  public String getContextValueValue() {
    return this.contextValueValue;
  }

}
