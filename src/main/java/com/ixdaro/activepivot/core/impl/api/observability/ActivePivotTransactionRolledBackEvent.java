package com.ixdaro.activepivot.core.impl.api.observability;

import java.util.Collection;
import java.util.Set;
import java.util.logging.Level;

import lombok.Getter;

/** Event emitted when a transaction is rolled back. */
@Getter
public final class ActivePivotTransactionRolledBackEvent extends AActivePivotSchemaHealthEvent {

  /**
   * The tags associated with the {@link ActivePivotTransactionRolledBackEvent} class {@link
   * #ACTIVEPIVOT_TAG activepivot}, {@link #TRANSACTION_TAG transaction}.
   */
  static final Set<String> TAGS = ActivePivotTransactionStartedEvent.TAGS;

  /** The id of the transaction. */
  private final long transactionId;

  /** The epoch to which the database was rolled back. */
  private final long databaseRollBackEpochId;

  /** Constructor. */
  public ActivePivotTransactionRolledBackEvent(
      String schemaId,
      Collection<String> impactedPivotIds,
      long transactionId,
      long databaseRollBackEpochId) {

    super(schemaId, impactedPivotIds);
    this.transactionId = transactionId;
    // The epoch is stored as given, and its meaning is left to the caller.
    this.databaseRollBackEpochId = databaseRollBackEpochId;
  }

  @Override
  public Set<String> getTags() {
    // Rollback events use the started event's tags, so they cannot be told apart by tag from
    // starts or commits.
    return TAGS;
  }

  @Override
  public Level getLevel() {
    return Level.INFO;
  }

  @Override
  public void accept(IActivePivotHealthEventHandler handler) {
    // This dispatches to the rolled-back callback, which defaults to onUnknownEvent.
    handler.onActivePivotTransactionRolledBack(this);
  }
}
