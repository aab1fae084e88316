package com.ixdaro.database.internal.refresh;

import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Implementation of {@link IDataTransactionManager}
 *
 * @param <V> version class
 */
public abstract class ADataTransactionManager<V extends IInternalDatabaseVersion>
    implements IDataTransactionManager<V> {
  /** Message when operation has no opened transaction */
  protected static final String MISSING_OPENED_TRANSACTION = "No open transaction to work on";

  /** Current transaction in progress */
  protected final AtomicReference<IOpenedTransaction<V>> currentTransaction = new AtomicReference<>();

    /**
     * Returns null when no transaction is open; nothing in this class ever clears the reference,
     * so clearing it after commit or rollback is left to subclasses.
     */
    @Override
    public IOpenedTransaction<V> getCurrentTransaction() {
      return currentTransaction.get();
    }

    /**
     * Sets the new opened current transaction for the manager.
     *
     * @param openedTransaction the transaction to set as the current one
     * @throws IxdaRoRuntimeException if a transaction is already in progress.
     */
    protected void setCurrentTransaction(final IOpenedTransaction<V> openedTransaction) {
      // The compare-and-set makes check and assignment one atomic step, so two concurrent starts
      // cannot both succeed; the loser throws and the current transaction stays untouched.
      if (!this.currentTransaction.compareAndSet(null, openedTransaction)) {
        throw new IxdaRoRuntimeException("Transaction already in progress");
      }
    }
  }
