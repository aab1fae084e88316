package com.ixdaro.activepivot.sql.internal;

import java.util.concurrent.CancellationException;

/** Exception thrown when the current query needs to be cancelled. */
public class CancelledQueryException extends CancellationException {

  /** The message. */
  public static final String MESSAGE = "Canceling statement due to user request";

  /** Constructor. */
  public CancelledQueryException() {
    // Uses the shared MESSAGE so QueryInterrupter reports the same cancellation text.
    super(MESSAGE);
  }
}
