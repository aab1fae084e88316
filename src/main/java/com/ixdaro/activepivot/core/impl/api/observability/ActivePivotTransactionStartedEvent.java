package com.ixdaro.activepivot.core.impl.api.observability;

import java.util.Collection;
import java.util.Set;
import java.util.logging.Level;

import lombok.Getter;

/** Event emitted when a transaction starts. */
@Getter
public final class ActivePivotTransactionStartedEvent extends AActivePivotSchemaHealthEvent {

  /**
   * The tags associated with the {@link ActivePivotTransactionStartedEvent} class {@link
   * #ACTIVEPIVOT_TAG activepivot}, {@link #TRANSACTION_TAG transaction}.
   */
  /* package-private: because used by TransactionCommitted and TransactionRolledBack */
  static final Set<String> TAGS = Set.of(ACTIVEPIVOT_TAG, TRANSACTION_TAG);

  /** The id of the transaction. */
  private final long transactionId;

  /** The id of the underlying database transaction. */
  private final String databaseTransactionId;

  /** Constructor. */
  public ActivePivotTransactionStartedEvent(
      String schemaId,
      Collection<String> impactedPivotIds,
      long transactionId,
      String databaseTransactionId) {
    super(schemaId, impactedPivotIds);
    this.transactionId = transactionId;
    // The database transaction id is a String and is stored unchecked, so it may be null.
    this.databaseTransactionId = databaseTransactionId;
  }

  @Override
  public Set<String> getTags() {
    // This set is shared with the committed and rolled-back events, so editing it changes their
    // tags as well.
    return TAGS;
  }

  @Override
  public Level getLevel() {
    return Level.INFO;
  }

  @Override
  public void accept(IActivePivotHealthEventHandler handler) {
    // This calls the started-transaction callback, which defaults to onUnknownEvent.
    handler.onActivePivotTransactionStarted(this);
  }
}
