/*
 * Unchecked parsing failure tagged with a ParsingExceptionType and the values for interpolating
 * its message; each constructor passes message or cause to IxdaRoRuntimeException, then stores
 * both fields.
 */
package com.ixdaro.tech.core.api.exceptions;

public final class IxdaRoParsingException extends IxdaRoRuntimeException {
  private final ParsingExceptionType type;
  /**
   * If the message needs to be interpolated, save it here
   */
  protected final Object[] annotations;

  /**
   * With no annotation arguments, Java supplies an empty array, so annotations is empty rather
   * than null.
   */
  public IxdaRoParsingException(
      String message, Throwable cause, ParsingExceptionType type, Object... annotations) {
    super(message, cause);
    this.type = type;
    this.annotations = annotations;
  }

  public IxdaRoParsingException(
      String message, ParsingExceptionType type, Object... annotations) {
    super(message);
    this.type = type;
    this.annotations = annotations;
  }

  public IxdaRoParsingException(Throwable cause, ParsingExceptionType type, Object... annotations) {
    super(cause);
    this.type = type;
    this.annotations = annotations;
  }

  public ParsingExceptionType getType() {
    return type;
  }

  /**
   * Returns the stored array itself, not a copy.
   */
  public Object[] getAnnotations() {
    return annotations;
  }

  public enum ParsingExceptionType{
    UNDEFINED,
    DATE_FORMAT,
    VECTOR_SIZE,
    VECTOR_FORMAT,
    FORMAT;
  }
}
