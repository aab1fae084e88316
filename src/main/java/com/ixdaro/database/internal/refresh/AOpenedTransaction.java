package com.ixdaro.database.internal.refresh;

import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;

import java.util.concurrent.atomic.AtomicBoolean;

import lombok.RequiredArgsConstructor;
import lombok.ToString;

/**
 * Implementation of {@link IOpenedTransaction} handling state management of the transaction.
 *
 * @param <V> Version class
 */
@RequiredArgsConstructor
@ToString
public abstract class AOpenedTransaction<V extends IInternalDatabaseVersion>
    implements IOpenedTransaction<V> {
  /** Message when the operation is called on a closed transaction */
  private static final String TRANSACTION_ALREADY_COMPLETED = "Transaction is already completed";

  /** Manager of the transaction */
  @ToString.Exclude
  protected final IDataTransactionManager<?> transactionManager;
  /** Completion state of the transaction */
  protected final AtomicBoolean isTransactionCompleted = new AtomicBoolean(false);

  /**
   * Checks the transaction is still opened, meaning that neither {@link #commit()} nor {@link
   * #rollback()} has yet been called.
   *
   * @throws IllegalStateException if the transaction has already been closed
   */
  protected void ensureTransactionOpen() {
    // Only a snapshot check: another thread may complete the transaction right after this returns,
    // so it does not replace the compare-and-set in toCompleteState.
    if (this.isTransactionCompleted.get()) {
      throw new IllegalStateException(TRANSACTION_ALREADY_COMPLETED);
    }
  }

  /**
   * Sets the transaction to completed state. This should be called at the end of {@link #commit()}
   * and {@link #rollback()}.
   *
   * @throws IllegalStateException if the transaction has already been closed
   */
  protected void toCompleteState() {
    // Atomic flip from false to true, so only the first of commit or rollback completes the
    // transaction; a second call, even from another thread, throws.
    if (!this.isTransactionCompleted.compareAndSet(false, true)) {
      throw new IllegalStateException(TRANSACTION_ALREADY_COMPLETED);
    }
  }

  /**
   * Validates all descriptions in the changeDescription against the fields of the current version
   * of this transaction
   *
   * @param changeDescription internal description
   */
  protected final void validate(final ChangeDescriptionInternal changeDescription) {
    // Table names are checked against the schema of the new version built by this transaction, not
    // the published one.
    final IDatabaseSchema schema = this.getNewVersion().getDatabaseSchema();
    // Validation fails fast on the first unknown table and applies nothing itself; an empty update
    // list passes.
    changeDescription
        .getUpdates()
        .forEach(
            tableUpdate -> {
              if (!schema.hasTable(tableUpdate.getTableName())) {
                throw new IllegalArgumentException(
                    "The given table name "
                        + tableUpdate.getTableName()
                        + " does not match any table names in the current local schema: "
                        + schema.getTables());
              }
            });
  }
}
