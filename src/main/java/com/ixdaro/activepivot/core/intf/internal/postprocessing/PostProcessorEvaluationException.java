package com.ixdaro.activepivot.core.intf.internal.postprocessing;

import com.ixdaro.tech.core.api.exceptions.IxdaRoException;

/**
 * Thrown when a {@link IPostProcessor post-processor} evaluation goes wrong.
 *
 */
public class PostProcessorEvaluationException extends IxdaRoException {

	/** serialVersionUID */
	private static final long serialVersionUID = 60109L;

	/**
	 * @see IxdaRoException#IxdaRoException(String,Object...)
	 *
	 * @param messageKey The message key (see {@link IExceptionMessageRegistry})
	 * @param parameters The parameters to format the message
	 */
	public PostProcessorEvaluationException(final String messageKey, final Object... parameters) {
		// The first argument is a message key resolved through the exception message registry, not
		// literal text, and the parameters fill its placeholders.
		super(messageKey, parameters);
	}

	/**
	 * @see IxdaRoException#IxdaRoException(Throwable,String,Object...)
	 *
	 * @param exception Throwable that triggered this exception creation
	 * @param messageKey The message key (see {@link IExceptionMessageRegistry})
	 * @param parameters The parameters to format the message
	 */
	public PostProcessorEvaluationException(final Throwable exception,
			final String messageKey,
			final Object... parameters) {
		// Keeps the triggering throwable as the cause while still formatting the message from a
		// registry key and its parameters.
		super(exception, messageKey, parameters);
	}

	/**
	 * Constructor.
	 */
	public PostProcessorEvaluationException() {
	}

	/**
	 * @see IxdaRoException#IxdaRoException(String, Throwable)
	 *
	 */
	public PostProcessorEvaluationException(final String message, final Throwable cause) {
		// Here the string is used as the literal message, unlike the varargs constructors that
		// take a message key.
		super(message, cause);
	}

	/**
	 * @see IxdaRoException#IxdaRoException(String)
	 *
	 */
	public PostProcessorEvaluationException(final String message) {
		// Literal message with no cause and no formatting parameters.
		super(message);
	}

	/**
	 * @see IxdaRoException#IxdaRoException(Throwable)
	 *
	 */
	public PostProcessorEvaluationException(final Throwable cause) {
		// Wraps another throwable with no message of its own.
		super(cause);
	}

}
