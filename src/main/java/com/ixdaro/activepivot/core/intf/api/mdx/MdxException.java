package com.ixdaro.activepivot.core.intf.api.mdx;

import com.ixdaro.activepivot.core.intf.api.ActivePivotException;

/** Exception raised by the resolution or the execution of an MDX statement. */
public class MdxException extends ActivePivotException {

  private static final long serialVersionUID = 60109L;

  public MdxException() {
    super();
  }

  public MdxException(final String messageKey, final Object... parameters) {
    super(messageKey, parameters);
  }

  public MdxException(final String message, final Throwable cause) {
    super(message, cause);
  }

  /**
   * A lone string resolves here as a message, and a string with a throwable resolves to the cause
   * constructor: Java prefers fixed arity over varargs.
   */
  public MdxException(final String message) {
    super(message);
  }

  public MdxException(final Throwable exception, final String messageKey, final Object... parameters) {
    super(exception, messageKey, parameters);
  }

  public MdxException(final Throwable cause) {
    super(cause);
  }

}
