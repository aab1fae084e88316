package com.ixdaro.activepivot.core.intf.internal.mdx;

import com.ixdaro.activepivot.core.intf.api.mdx.MdxException;

/**
 * Exception raised when an MDX query refer to a cube that does not match the name pivot (cube
 * synonyms are not supported for ActivePivot)
 */
public class UnknownMdxCubeException extends MdxException {
  /**
   * This is the fixed serialization version of the exception; changing it makes earlier serialized
   * forms unreadable.
   */
  private static final long serialVersionUID = 60109L;

  /** Default constructor. */
  public UnknownMdxCubeException() {
    super();
  }

  /**
   * Constructor with arguments.
   *
   * @param messageKey key of the message in the logger
   * @param parameters list of parameters that will replace the parameters contains in the retrieved
   *     message
   */
  public UnknownMdxCubeException(final String messageKey, final Object... parameters) {
    // The key is resolved to a message pattern, and the parameters fill its placeholders in order.
    super(messageKey, parameters);
  }

  /**
   * Constructor with arguments.
   * @param message message to print in the stack trace of the exception
   * @param cause the cause of the exception
   */
  public UnknownMdxCubeException(String message, Throwable cause) {
    // The message is used as given, with no key lookup.
    super(message, cause);
  }

  /**
   * Constructor with arguments.
   * @param message message to print in the stack trace of the exception
   */
  public UnknownMdxCubeException(String message) {
    super(message);
  }

  /**
   * Constructor with arguments.
   *
   * @param messageKey key of the message in the logger
   * @param parameters list of parameters that will replace the parameters contains in the retrieved
   *     message
   */
  public UnknownMdxCubeException(
      final Throwable exception, final String messageKey, final Object... parameters) {
    super(exception, messageKey, parameters);
  }

  /** @param e the cause of the exception */
  public UnknownMdxCubeException(Throwable e) {
    super(e);
  }

}
