package com.ixdaro.database.internal.view;

import com.ixdaro.database.api.schema.ITransactionInformation;
import com.ixdaro.tech.mvcc.api.IEpoch;

import jakarta.annotation.Nullable;

/**
 * Generic transactional view listener interface.
 */
public interface ITransactionalViewListener {

  /**
   * Called when a transaction is starting.
   *
   * @param epoch the epoch associated to the transaction
   * @param transactionInfo the additional transaction info
   */
  void transactionStarted(
          final IEpoch epoch,
          final ITransactionInformation transactionInfo
  );

  /**
   * Notifies that the current ongoing transaction has been committed successfully.
   *
   * @param epoch the target epoch
   */
  void transactionCommitted(final IEpoch epoch);

  /**
   * Notifies that the current ongoing transaction has been rolled back.
   */
  void transactionRolledBack();

  /**
   * Called when the listener itself has failed.
   *
   * @param cause the exception caused by the error
   * @return exception to be thrown instead of the cause, may be null if the error shall be ignored
   */
  @Nullable
  Exception onSelfFailure(Throwable cause);

  /**
   * The priority of the listener.
   *
   * @return the listener priority
   */
  default int getPriority() {
    // Default priority is 0 for listeners that do not override it.
    return 0;
  }
}
