package com.ixdaro.activepivot.sql.internal;

import java.util.concurrent.CancellationException;

/**
 * Exception thrown when a query is cancelled at the user's request.
 */
public class CancelledQueryException extends CancellationException {

    public static final String MESSAGE = "Canceling statement due to user request";

    public CancelledQueryException(final String additionalMessage) {
        // For example, the message "timeout" gives "Canceling statement due to user request.
        // timeout".
        super(MESSAGE + ". " + additionalMessage);
    }

}
