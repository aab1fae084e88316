package com.ixdaro.activepivot.core.intf.api.query;

import com.ixdaro.activepivot.core.intf.api.query.drillthrough.IDrillthroughQuery;
import com.ixdaro.tech.core.api.query.QueryException;

/**
 * {@link QueryException} thrown when drillthrough max row limit is reached.
 *
 */
public final class DrillthroughMaxRowsException extends QueryException {

	/**
	 * Shared serial version with the other query exceptions here; changing it breaks
	 * deserialization of instances serialized with the current value.
	 */
	private static final long serialVersionUID = 60_109L;

	/**
	 * Instantiates a {@link DrillthroughMaxRowsException}.
	 *
	 * @param query the query that caused the exception
	 */
	public DrillthroughMaxRowsException(final IDrillthroughQuery query) {
		// Only constructor that does not pick the appendQueryToMessage flag itself; whatever
		// QueryException does with a bare query applies here.
		super(query);
	}

	/**
	 * Instantiates a {@link DrillthroughMaxRowsException} with a raw message.
	 *
	 * @param query   the query that caused the exception
	 * @param message the message
	 */
	public DrillthroughMaxRowsException(final IDrillthroughQuery query, final String message) {
		// Convenience overloads delegate with appendQueryToMessage set to false, so the query text
		// is never appended to the message unless a caller uses the explicit-flag constructors.
		this(query, false, message);
	}

	/**
	 * Instantiates a {@link DrillthroughMaxRowsException} with a raw message and
	 * a cause.
	 *
	 * @param query   the query that caused the exception
	 * @param message the message
	 * @param cause   the cause
	 */
	public DrillthroughMaxRowsException(final IDrillthroughQuery query,
										final String message,
										final Throwable cause) {
		// Same rule as the raw-message overload: the query is not appended, and the cause is kept
		// for chaining.
		this(query, false, message, cause);
	}

	/**
	 * Instantiates a {@link DrillthroughMaxRowsException} with a message key.
	 *
	 * @param query      the query that caused the exception
	 * @param messageKey the key of the message
	 * @param parameters the parameters to build the message
	 */
	public DrillthroughMaxRowsException(final IDrillthroughQuery query,
									 final String messageKey,
									 final Object... parameters) {
		// A String followed by varargs is read as a message key with parameters; a call with a
		// single String argument resolves to the raw-message overload instead, because the exact
		// two-argument match is preferred over varargs.
		this(query, false, messageKey, parameters);
	}

	/**
	 * Instantiates a {@link DrillthroughMaxRowsException} with a message key.
	 *
	 * @param query      the query that caused the exception
	 * @param exception  the inner cause
	 * @param messageKey the key of the message
	 * @param parameters the parameters to build the message
	 */
	public DrillthroughMaxRowsException(final IDrillthroughQuery query,
									 final Throwable exception,
									 final String messageKey,
									 final Object... parameters) {
		// Cause comes before the key here, unlike the raw-message form where it comes last;
		// swapping argument order selects a different overload.
		this(query, false, exception, messageKey, parameters);
	}

	/**
	 * Instantiates a {@link DrillthroughMaxRowsException}.
	 *
	 * @param query                 the query that caused the exception
	 * @param appendQueryToMessage should we append the query to the message
	 * @param t                     the cause of this {@link Exception}
	 */
	public DrillthroughMaxRowsException(final IDrillthroughQuery query, final boolean appendQueryToMessage, final Throwable t) {
		super(query, appendQueryToMessage, t);
	}

	/**
	 * Instantiates a {@link DrillthroughMaxRowsException}.
	 *
	 * @param query                 the query that caused the exception
	 * @param appendQueryToMessage should we append the query to the message
	 * @param message                   the detail message
	 */
	public DrillthroughMaxRowsException(final IDrillthroughQuery query, final boolean appendQueryToMessage, final String message) {
		super(query, appendQueryToMessage, message);
	}

	/**
	 * Instantiates a {@link DrillthroughMaxRowsException}.
	 *
	 * @param query                 the query that caused the exception
	 * @param appendQueryToMessage should we append the query to the message
	 * @param message                   the detail message
	 * @param cause                 the cause of this {@link Exception}
	 */
	public DrillthroughMaxRowsException(final IDrillthroughQuery query, final boolean appendQueryToMessage, final String message, final Throwable cause) {
		super(query, appendQueryToMessage, message, cause);
	}

	/**
	 * Instantiates a {@link DrillthroughMaxRowsException}.
	 *
	 * @param query                 the query that caused the exception
	 * @param appendQueryToMessage should we append the query to the message
	 * @param messageKey                the key of the message
	 * @param parameters            the parameters of the message to be formatted
	 */
	public DrillthroughMaxRowsException(final IDrillthroughQuery query,
									 final boolean appendQueryToMessage,
									 final String messageKey,
									 final Object... parameters) {
		// With a boolean and one String, Java picks the three-argument raw-message constructor
		// over this varargs one, so pass parameters explicitly to get key-based message building.
		super(query, appendQueryToMessage, messageKey, parameters);
	}

	/**
	 * Instantiates a {@link DrillthroughMaxRowsException}.
	 *
	 * @param query                 the query that caused the exception
	 * @param appendQueryToMessage should we append the query to the message
	 * @param exception             the inner cause
	 * @param messageKey                the key of the message
	 * @param parameters            the parameters of the message to be formatted
	 */
	public DrillthroughMaxRowsException(final IDrillthroughQuery query,
									 final boolean appendQueryToMessage,
									 final Throwable exception,
									 final String messageKey,
									 final Object... parameters) {
		super(query, appendQueryToMessage, exception, messageKey, parameters);
	}
}
