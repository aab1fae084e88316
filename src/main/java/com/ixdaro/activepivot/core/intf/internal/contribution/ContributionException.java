package com.ixdaro.activepivot.core.intf.internal.contribution;

import com.ixdaro.activepivot.core.intf.api.ActivePivotException;

/**
 * Exception thrown when an issue occurs with an {@link IDataContributor}.
 *
 */
public class ContributionException extends ActivePivotException {

	/** Serial UID. */
	private static final long serialVersionUID = 60109L;

	/**
	 * Basic empty constructor.
	 */
	public ContributionException() {
		super();
	}

	/**
	 * Basic constructor.
	 *
	 * @param message message
	 * @param cause   cause
	 */
	public ContributionException(final String message, final Throwable cause) {
		super(message, cause);
	}

	/**
	 * Basic constructor.
	 *
	 * @param message message
	 */
	public ContributionException(final String message) {
		super(message);
	}

	/**
	 * Basic constructor.
	 *
	 * @param cause cause
	 */
	public ContributionException(final Throwable cause) {
		super(cause);
	}

	/**
	 * Constructor with {@link LocalisedMessage}.
	 *
	 * @param exception    the original exception
	 * @param messageKey   the localisation key
	 * @param parameters   the parameter of the message is there is any, it can be anything that has a
	 *                     {@link Object#toString()} method implemented
	 */
	public ContributionException(final Throwable exception, final String messageKey, final Object... parameters) {
		// The messageKey and parameters are handed on unchanged to the parent, which builds the
		// localised message from them and chains the given exception as cause.
		super(exception, messageKey, parameters);
	}

	/**
	 * Constructor with {@link LocalisedMessage}.
	 *
	 * @param messageKey   the localisation key
	 * @param parameters   the parameter of the message is there is any, it can be anything that has a
	 *                     {@link Object#toString()} method implemented
	 */
	public ContributionException(final String messageKey, final Object... parameters) {
		// Same as the localised constructor above but without a cause; with a single String
		// argument, Java picks the message-only constructor instead, since it is more specific
		// than the varargs one.
		super(messageKey, parameters);
	}

}
