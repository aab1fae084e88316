package com.ixdaro.tech.core.api.query;

/**
 * Dedicated exception when a query is not implemented or allowed.
 */
public final class UnsupportedQueryException extends QueryException {

	private static final long serialVersionUID = -848703445636627587L;

	/**
	 * Constructor
	 *
	 * @param query the query at the source of the problem
	 */
	public UnsupportedQueryException(IQuery<?> query) {
		// The message is the query description alone, as in the single-argument parent
		// constructor.
		super(query);
	}

	/**
	 * Constructor
	 *
	 * @param query             the query at the source of the problem
	 * @param messageTemplate   Template of the formatted message
	 * @param messageParameters Parameters to complete the message
	 */
	public UnsupportedQueryException(IQuery<?> query, String messageTemplate, Object... messageParameters) {
		// Resolves to the parent's template constructor, which always appends the query
		// description after the formatted text.
		super(query, messageTemplate, messageParameters);
	}

	/**
	 * Constructor with a custom message and a generating throwable
	 *
	 * @param query     the query at the source of the problem
	 * @param message   detailed message
	 * @param throwable generating exception
	 */
	public UnsupportedQueryException(IQuery<?> query, String message, Throwable throwable) {
		// Goes through the parent constructor that appends " : " and the query description to the
		// message.
		super(query, message, throwable);
	}

	/**
	 * Constructor
	 *
	 * @param query   the query at the source of the problem
	 * @param message detailed message
	 */
	public UnsupportedQueryException(IQuery<?> query, String message) {
		// The query description is appended, so the message reads "message : query".
		super(query, message);
	}

	/**
	 * Constructor
	 *
	 * @param query             the query at the source of the problem
	 * @param throwable         generating exception
	 * @param messageTemplate   Template of the formatted message
	 * @param messageParameters Parameters to complete the message
	 */
	public UnsupportedQueryException(IQuery<?> query, Throwable throwable, String messageTemplate,
			Object... messageParameters) {
		super(query, throwable, messageTemplate, messageParameters);
	}

}
