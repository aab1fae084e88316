package com.ixdaro.activepivot.core.impl.api.observability;

import java.util.Collection;
import java.util.Set;
import java.util.logging.Level;

import lombok.Getter;

/** Event emitted when a transaction ends. */
@Getter
public final class ActivePivotTransactionCommittedEvent extends AActivePivotSchemaHealthEvent {

  /**
   * The tags associated with the {@link ActivePivotTransactionCommittedEvent} class {@link
   * #ACTIVEPIVOT_TAG activepivot}, {@link #TRANSACTION_TAG transaction}.
   */
  static final Set<String> TAGS = ActivePivotTransactionStartedEvent.TAGS;

  /** The id of the transaction. */
  private final long transactionId;

  /** The id of the epoch. */
  private final long epochId;

  /**
   * The duration of the transaction (before commit), or {@code -1} if it was not
   * monitored.
   */
  private final long transactionDuration;

  /**
   * The duration of the commit, or {@code -1} if it was not monitored.
   */
  private final long commitDuration;

  /** Constructor without duration tracking. */
  @Deprecated(forRemoval = true, since = "6.1.13")
  public ActivePivotTransactionCommittedEvent(
      String schemaId, Collection<String> impactedPivotIds, long transactionId, long epochId) {
    // Passing -1 for both durations marks them as not monitored, so getTotalDuration returns -1
    // for events built this way.
    this(schemaId, impactedPivotIds, transactionId, epochId, -1L, -1L);
  }

  /** Constructor with duration tracking (if non-negative). */
  public ActivePivotTransactionCommittedEvent(
      String schemaId,
      Collection<String> impactedPivotIds,
      long transactionId,
      long epochId,
      long transactionDuration,
      long commitDuration) {
    super(schemaId, impactedPivotIds);
    this.transactionId = transactionId;
    this.epochId = epochId;
    this.transactionDuration = transactionDuration;
    // A negative duration is stored as is and reads as not monitored; no other check is made.
    this.commitDuration = commitDuration;
  }

  @Override
  public Set<String> getTags() {
    // The tags are shared with the started event, so the start, commit and rollback events are all
    // tagged activepivot and transaction.
    return TAGS;
  }

  @Override
  public Level getLevel() {
    return Level.INFO;
  }

  @Override
  public void accept(IActivePivotHealthEventHandler handler) {
    // This calls the committed-transaction callback, which falls back to onUnknownEvent.
    handler.onActivePivotTransactionCommitted(this);
  }

  /**
   * Returns the total duration (transaction and commit).
   *
   * @return The duration of this entire transaction, or {@code -1} if it was not
   *     monitored.
   */
  public long getTotalDuration() {
    // Both parts must be known to give a total; for example, 120 and 30 give 150, while 120 and -1
    // give -1 rather than 119.
    if (transactionDuration >= 0 && commitDuration >= 0) {
      // The sum can overflow for very large durations, since no bound is checked.
      return transactionDuration + commitDuration;
    }
    return -1L;
  }
}
