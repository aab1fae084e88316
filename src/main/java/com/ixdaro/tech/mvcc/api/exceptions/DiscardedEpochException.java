package com.ixdaro.tech.mvcc.api.exceptions;

import com.ixdaro.tech.chunks.internal.memory.DiscardedDataException;
import com.ixdaro.tech.mvcc.api.IEpoch;

/**
 * Exception class which is thrown when an access to data related to an epoch which has been
 * released and discarded is made.
 *
 */
public final class DiscardedEpochException extends DiscardedDataException {
  private static final long serialVersionUID = 51000L;

  /**
   * Default constructor.
   */
  public DiscardedEpochException() {
    this("This epoch has been discarded");
  }

  /**
   * Constructor.
   *
   * @param epoch The discarded epoch.
   */
  public DiscardedEpochException(final IEpoch epoch) {
    // The epoch is put in the message through its toString, so a null epoch gives the text "null".
    this("The epoch " + epoch + " has been discarded");
  }

  /**
   * Constructor.
   *
   * @param message the detail message. The detail message is saved for later
   * retrieval by the {@link Throwable#getMessage()} method.
   */
  public DiscardedEpochException(final String message) {
    super(message);
  }

  /**
   * Constructor.
   *
   * @param cause The cause of this discard exception.
   */
  public DiscardedEpochException(final Throwable cause) {
    // A cause given alone gets a fixed message that talks of garbage collection rather than of
    // discard.
    super("This epoch has been garbage collected", cause);
  }

  /**
   * Constructor.
   *
   * @param message The detail message. The detail message is saved for later
   * retrieval by the {@link Throwable#getMessage()} method.
   * @param cause The cause of this discard exception.
   */
  public DiscardedEpochException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
