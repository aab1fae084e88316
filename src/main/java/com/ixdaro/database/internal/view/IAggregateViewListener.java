package com.ixdaro.database.internal.view;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.schema.ITransactionInformation;
import com.ixdaro.database.internal.query.IAggregateQueryResult;
import com.ixdaro.tech.mvcc.api.IEpoch;

import jakarta.annotation.Nullable;

/**
 * Interface for aggregate streamed view listeners.
 *<p>
 * Instances of this listener are blocking: they are notified synchronously of the aggregates
 * added to or removed from the view.
 */
public interface IAggregateViewListener extends ITransactionalViewListener {

  /**
   * Transaction boundaries are ignored by default; override these only when the listener must
   * buffer per transaction.
   */
  @Override
  default void transactionStarted(
          final IEpoch epoch,
          final ITransactionInformation transactionInformation
  ) {
    // do nothing
  }

  @Override
  default void transactionCommitted(final IEpoch epoch) {
    // do nothing
  }

  @Override
  default void transactionRolledBack() {
    // do nothing
  }

  /**
   * Called by the system when some new aggregates have been added to the view.
   *
   * @param viewId the ID of the view that received the new aggregates
   * @param partitionId the ID of the sub view that the aggregates were added in
   * @param result the newly added aggregates as an {@link IAggregateQueryResult}
   */
  default void aggregatesAdded(
      final StreamingViewId viewId,
      final int partitionId,
      final IAggregateQueryResult result) {
    // do nothing
  }

  /**
   * Called by the system when some aggregates have been removed from the view.
   *
   * @param viewId the ID of the view that the aggregates were removed from
   * @param partitionId the ID of the sub view that the aggregates were removed from
   * @param condition the condition matching the removed aggregates
   */
  default void removeWhere(
      final StreamingViewId viewId,
      final int partitionId,
      final ICondition condition) {
    // do nothing
  }

  /**
   * Checks whether {@link #removeWhere} is implemented and thus if the listener supports
   * conditional removal events.
   *
   * @return {@code true} if {@link #removeWhere} is implemented, {@code false} otherwise
   */
  default boolean supportConditionalRemoveWhere() {
    // Keep this in step with removeWhere: a listener that overrides removeWhere must return true
    // here, or conditional removals will not be routed to it.
    return false;
  }

  @Nullable
  @Override
  default Exception onSelfFailure(Throwable t) {
    // By default a listener failure is swallowed: null means no exception is rethrown.
    return null;
  }
}
