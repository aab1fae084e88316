package com.ixdaro.tech.concurrency.internal.interrupt;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

/**
 * Exception thrown when a task is interrupted.
 */
public class InterruptedTaskException extends IxdaRoRuntimeException {

	private static final long serialVersionUID = 60106L;

	public InterruptedTaskException() {
		super();
	}

	/**
	 * @param message the detail message
	 */
	public InterruptedTaskException(String message) {
		super(message);
	}

	/**
	 * @param cause the cause
	 */
	public InterruptedTaskException(Throwable cause) {
		super(cause);
	}

	/**
	 * @param message the detail message
	 * @param cause the cause
	 */
	public InterruptedTaskException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param messageKey the message key
	 * @param parameters the message parameters
	 */
	public InterruptedTaskException(String messageKey, Object... parameters) {
		// Treats the string as a message key formatted with the parameters. A call with one String
		// and one Throwable binds to the (String, Throwable) constructor, not to this one.
		super(messageKey, parameters);
	}

	/**
	 * @param exception the cause
	 * @param messageKey the message key
	 * @param parameters the message parameters
	 */
	public InterruptedTaskException(Throwable exception, String messageKey, Object... parameters) {
		super(exception, messageKey, parameters);
	}

}
