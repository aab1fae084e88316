package com.ixdaro.tech.core.api.query;

import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.core.internal.log.MessageUtil;

/**
 * Base class for all exceptions thrown when querying an agent.
 *
 */
public class QueryException extends IxdaRoException {

    /**
     * Generated serial UID
     */
    private static final long serialVersionUID = 60200L;

    /**
     * The {@link IQuery} which has raised the {@link QueryException}.
     */
    private final IQuery query;

    /**
     * Constructor.
     *
     * @param query the {@link IQuery}
     */
    public QueryException(final IQuery query) {
        // The query's description is the whole message and no cause is set; a null query fails
        // here with a NullPointerException before the field is assigned.
        super(query.toString());
        this.query = query;
    }

    /**
     * Constructor.
     *
     * @param query   the {@link IQuery}
     * @param message the message
     */
    public QueryException(final IQuery query, final String message) {
        // Delegates with the append flag set, so these shorter constructors always add the query
        // description to the message.
        this(query, true, message);
    }

    /**
     * Constructor.
     *
     * @param query     the {@link IQuery}
     * @param throwable the base exception
     */
    public QueryException(final IQuery query, final Throwable throwable) {
        this(query, true, throwable);
    }

    /**
     * Constructor.
     *
     * @param query   the {@link IQuery}
     * @param message the message
     * @param cause   the base exception
     */
    public QueryException(final IQuery query, final String message, final Throwable cause) {
        this(query, true, message, cause);
    }

    /**
     * Constructor.
     *
     * @param query           the {@link IQuery}
     * @param messageTemplate the message template
     * @param args            the optional arguments of the template
     */
    public QueryException(final IQuery query, final String messageTemplate, final Object... args) {
        // The template is resolved by MessageUtil before the query is appended, so the query text
        // never passes through template substitution.
        this(query, true, MessageUtil.formMessage(messageTemplate, args));
    }

    /**
     * Full constructor.
     *
     * @param query           the {@link IQuery}
     * @param throwable       the base exception
     * @param messageTemplate the message template
     * @param args            the optional arguments of the template
     */
    public QueryException(
        final IQuery query,
        final Throwable throwable,
        final String messageTemplate,
        final Object... args) {
        this(query, true, MessageUtil.formMessage(messageTemplate, args), throwable);
    }

    /**
     * Full constructor.
     *
     * @param query              the {@link IQuery}
     * @param appendQueryToTheMessage whether the query description should be appended to the message
     * @param throwable          the base exception
     */
    public QueryException(
        final IQuery query,
        final boolean appendQueryToTheMessage,
        final Throwable throwable) {
        // When the flag is false the message is an empty string, not null, so the cause's own
        // message is never used in its place.
        super(appendQueryToTheMessage ? query.toString() : "", throwable);
        this.query = query;
    }

    /**
     * Full constructor.
     *
     * @param query              the {@link IQuery}
     * @param appendQueryToTheMessage whether the query description should be appended to the message
     * @param message            the message
     */
    public QueryException(
        final IQuery query,
        final boolean appendQueryToTheMessage,
        final String message) {
        // The query text goes after the message with " : " between them, for example "Timeout :
        // MyQuery" when toString() returns "MyQuery"; query.toString() is called only when the
        // flag is true, so a null query fails only then.
        super(
            appendQueryToTheMessage
                ? message + " : " + query.toString()
                : message);
        this.query = query;
    }

    /**
     * Full constructor.
     *
     * @param query              the {@link IQuery}
     * @param appendQueryToTheMessage whether the query description should be appended to the message
     * @param message            the message
     * @param cause              the base exception
     */
    public QueryException(
        final IQuery query,
        final boolean appendQueryToTheMessage,
        final String message,
        final Throwable cause) {
        // Same layout as the message-only form, with the cause kept for the stack trace.
        super(appendQueryToTheMessage ? message + " : " + query.toString() : message, cause);
        this.query = query;
    }

    /**
     * Full constructor.
     *
     * @param query           the {@link IQuery}
     * @param appendQueryToTheMessage whether the query description should be appended to the message
     * @param messageTemplate the message template
     * @param args            the optional arguments of the template
     */
    public QueryException(
        final IQuery query,
        final boolean appendQueryToTheMessage,
        final String messageTemplate,
        final Object... args) {
        // Formatting happens first and the resolved text then follows the same append rule as the
        // plain-message constructor.
        this(query, appendQueryToTheMessage, MessageUtil.formMessage(messageTemplate, args));
    }

    /**
     * Full constructor.
     *
     * @param query           the {@link IQuery}
     * @param appendQueryToTheMessage whether the query description should be appended to the message
     * @param throwable       the base exception
     * @param messageTemplate the message template
     * @param args            the optional arguments of the template
     */
    public QueryException(
        final IQuery query,
        final boolean appendQueryToTheMessage,
        final Throwable throwable,
        final String messageTemplate,
        final Object... args) {
        this(query, appendQueryToTheMessage, MessageUtil.formMessage(messageTemplate, args), throwable);
    }

    /**
     * Returns the {@link #query}.
     *
     * @return the {@link #query}
     */
    public IQuery getQuery() {
        return this.query;
    }
}
