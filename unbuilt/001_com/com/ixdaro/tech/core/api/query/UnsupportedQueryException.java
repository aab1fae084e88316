package com.ixdaro.tech.core.api.query;

/**
 * Exception thrown when an agent does not support a query.
 *
 */
public final class UnsupportedQueryException extends QueryException {

    /**
     * Generated serial UID
     */
    private static final long serialVersionUID = 60200L;

    /**
     * Constructor.
     *
     * @param query the {@link IQuery}
     */
    public UnsupportedQueryException(final IQuery query) {
        // Every constructor delegates directly to QueryException, so the rules on message layout
        // and query description apply here unchanged.
        super(query);
    }

    /**
     * Constructor.
     *
     * @param query           the {@link IQuery}
     * @param messageTemplate the message template
     * @param args            the optional arguments of the message
     */
    public UnsupportedQueryException(
        final IQuery query,
        final String messageTemplate,
        final Object... args) {
        // Resolves to QueryException(IQuery, String, Object...), which always appends the query
        // description after the formatted message.
        super(query, messageTemplate, args);
    }

    /**
     * Constructor.
     *
     * @param query   the {@link IQuery}
     * @param message the message
     * @param cause   the base exception
     */
    public UnsupportedQueryException(
        final IQuery query,
        final String message,
        final Throwable cause) {
        super(query, message, cause);
    }

    /**
     * Constructor.
     *
     * @param query   the {@link IQuery}
     * @param message the message
     */
    public UnsupportedQueryException(final IQuery query, final String message) {
        super(query, message);
    }

    /**
     * Full constructor.
     *
     * @param query           the {@link IQuery}
     * @param cause           the base exception
     * @param messageTemplate the message template
     * @param args            the optional arguments of the message
     */
    public UnsupportedQueryException(
        final IQuery query,
        final Throwable cause,
        final String messageTemplate,
        final Object... args) {
        // The cause comes before the template so this overload cannot be confused with the (query,
        // message, cause) form when args are passed.
        super(query, cause, messageTemplate, args);
    }
}
