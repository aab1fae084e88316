package com.ixdaro.activepivot.core.intf.api.postprocessing;

import com.ixdaro.tech.core.api.exceptions.IxdaRoException;

/**
 * Exception related to the initialisation of a post processor.
 *
 */
public class PostProcessorInitializationException extends IxdaRoException {

	/** See {@link java.io.Serializable}. */
	private static final long serialVersionUID = 60_100L;

	/**
	 * Instantiates the exception with a message key and arguments.
	 *
	 * @param messageKey the key to the message to use
	 * @param messageArguments arguments to use within the message
	 *
	 * @see IxdaRoException#IxdaRoException(String, Object...)
	 */
	public PostProcessorInitializationException(final String messageKey,
			final Object... messageArguments) {
		// The key and its arguments are passed on unchanged to IxdaRoException, which builds
		// the message from them.
		super(messageKey, messageArguments);
	}

	/**
	 * Instantiates the exception with a cause and a message key and arguments.
	 *
	 * @param cause the {@link Throwable} that wraps the exception
	 * @param messageKey the key to the message to use
	 * @param messageArguments arguments to use within the message
	 *
	 * @see IxdaRoException#IxdaRoException(Throwable, String, Object...)
	 */
	public PostProcessorInitializationException(final Throwable cause,
			final String messageKey,
			final Object... messageArguments) {
		// The cause comes first so this overload can be told apart from (String, Throwable), which
		// takes the message first. Swapping the order would select a different constructor.
		super(cause, messageKey, messageArguments);
	}

	/**
	 * Instantiates the exception.
	 *
	 * @see IxdaRoException#IxdaRoException()
	 */
	public PostProcessorInitializationException() {
		// Produces an exception with no message and no cause.
		super();
	}

	/**
	 * Instantiates the exception with a message and a cause.
	 *
	 * @param message the message
	 * @param cause the {@link Throwable} that wraps the exception
	 * @see IxdaRoException#IxdaRoException(String, Throwable)
	 */
	public PostProcessorInitializationException(final String message,
			final Throwable cause) {
		// Here the message comes before the cause. This is the opposite order to the message-key
		// overload that also takes a Throwable.
		super(message, cause);
	}

	/**
	 * Instantiates the exception with a message.
	 *
	 * @param message the message
	 * @see IxdaRoException#IxdaRoException(String)
	 */
	public PostProcessorInitializationException(final String message) {
		// A plain message, with no key lookup and no arguments.
		super(message);
	}

	/**
	 * Instantiates the exception with a cause.
	 *
	 * @param cause the {@link Throwable} that wraps the exception
	 * @see IxdaRoException#IxdaRoException(Throwable)
	 */
	public PostProcessorInitializationException(final Throwable cause) {
		// Only the cause is recorded. What message is derived from it is left to
		// IxdaRoException.
		super(cause);
	}
}
