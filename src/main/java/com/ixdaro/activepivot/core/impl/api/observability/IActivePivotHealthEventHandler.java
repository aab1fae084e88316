package com.ixdaro.activepivot.core.impl.api.observability;

import com.ixdaro.tech.observability.api.health.IHealthEvent;
import com.ixdaro.tech.observability.api.health.IHealthEventHandler;

/**
 * Health event handler dedicated for ActivePivot events. Its methods are called by {@link
 * IActivePivotHealthEvent health events} on this interface instead of on {@link
 * IHealthEventHandler}, if they are specific to ActivePivot.
 */
public interface IActivePivotHealthEventHandler extends IHealthEventHandler {

  /**
   * Handler for event {@link ActivePivotQueryStarted}.
   *
   * @implNote if this method is not overridden, calls {@link
   *     #onUnknownEvent(IHealthEvent)}
   */
  default void onActivePivotQueryStarted(ActivePivotQueryStarted activePivotQueryStarted) {
    // Every default in this interface forwards to onUnknownEvent, so a handler sees only the event
    // types it overrides and gets the rest through the generic path.
    onUnknownEvent(activePivotQueryStarted);
  }

  /**
   * Handler for event {@link SlowActivePivotQuery}.
   *
   * @implNote if this method is not overridden, calls {@link
   *     #onUnknownEvent(IHealthEvent)}
   */
  default void onSlowActivePivotQuery(SlowActivePivotQuery slowQuery) {
    // The default forwards to onUnknownEvent, so slow queries are not reported separately unless
    // this method is overridden.
    onUnknownEvent(slowQuery);
  }

  /**
   * Handler for event {@link ActivePivotQueryDone}.
   *
   * @implNote if this method is not overridden, calls {@link
   *     #onUnknownEvent(IHealthEvent)}
   */
  default void onActivePivotQueryDone(ActivePivotQueryDone activePivotQueryDone) {
    onUnknownEvent(activePivotQueryDone);
  }

  /**
   * Handler for event {@link ActivePivotQueryFailed}.
   *
   * @implNote if this method is not overridden, calls {@link
   *     #onUnknownEvent(IHealthEvent)}
   */
  default void onActivePivotQueryFailed(ActivePivotQueryFailed activePivotQueryFailed) {
    // Overriding onActivePivotQueryDone does not catch failures, because failed queries arrive
    // through this separate method.
    onUnknownEvent(activePivotQueryFailed);
  }

  /**
   * Handler for event {@link ActivePivotQueryCancelled}.
   *
   * @implNote if this method is not overridden, calls {@link
   *     #onUnknownEvent(IHealthEvent)}
   */
  default void onActivePivotQueryCancelled(ActivePivotQueryCancelled activePivotQueryCancelled) {
    onUnknownEvent(activePivotQueryCancelled);
  }

  /**
   * Handler for event {@link ActivePivotContinuousQueryRegistered}.
   *
   * @implNote if this method is not overridden, calls {@link
   *     #onUnknownEvent(IHealthEvent)}
   */
  default void onActivePivotContinuousQueryRegistered(
      ActivePivotContinuousQueryRegistered activePivotContinuousQueryRegistered) {
    onUnknownEvent(activePivotContinuousQueryRegistered);
  }

  /**
   * Handler for event {@link ActivePivotContinuousQueryUnregistered}.
   *
   * @implNote if this method is not overridden, calls {@link
   *     #onUnknownEvent(IHealthEvent)}
   */
  default void onActivePivotContinuousQueryUnregistered(
      ActivePivotContinuousQueryUnregistered activePivotContinuousQueryUnregistered) {
    onUnknownEvent(activePivotContinuousQueryUnregistered);
  }

  /**
   * Handler for event {@link ActivePivotContinuousQueryUpdated}.
   *
   * @implNote if this method is not overridden, calls {@link
   *     #onUnknownEvent(IHealthEvent)}
   */
  default void onActivePivotContinuousQueryUpdated(
      ActivePivotContinuousQueryUpdated activePivotContinuousQueryUpdated) {
    // The event may carry a null old query, so an override should not assume getOldQuery is
    // non-null.
    onUnknownEvent(activePivotContinuousQueryUpdated);
  }

  /**
   * Handler for event {@link ActivePivotTransactionStartedEvent}.
   *
   * @implNote if this method is not overridden, calls {@link
   *     #onUnknownEvent(IHealthEvent)}
   */
  default void onActivePivotTransactionStarted(
      ActivePivotTransactionStartedEvent transactionStartedEvent) {
    onUnknownEvent(transactionStartedEvent);
  }

  /**
   * Handler for event {@link ActivePivotTransactionCommittedEvent}.
   *
   * @implNote if this method is not overridden, calls {@link
   *     #onUnknownEvent(IHealthEvent)}
   */
  default void onActivePivotTransactionCommitted(
      ActivePivotTransactionCommittedEvent transactionCommittedEvent) {
    onUnknownEvent(transactionCommittedEvent);
  }

  /**
   * Handler for event {@link ActivePivotTransactionRolledBackEvent}.
   *
   * @implNote if this method is not overridden, calls {@link
   *     #onUnknownEvent(IHealthEvent)}
   */
  default void onActivePivotTransactionRolledBack(
      ActivePivotTransactionRolledBackEvent transactionRolledBackEvent) {
    // As with the other defaults, not overriding this method sends rollbacks to onUnknownEvent
    // rather than dropping them.
    onUnknownEvent(transactionRolledBackEvent);
  }

  /**
   * Interface for events specific to ActivePivot.
   *
   * @implNote customers can create their own events through this interface
   */
  interface IActivePivotHealthEvent extends IHealthEvent {

    /** The tag applied to all ActivePivot events: {@value ACTIVEPIVOT_TAG}. */
    String ACTIVEPIVOT_TAG = "activepivot";

    /** The tag applied to all ActivePivot events related to queries: {@value QUERY_TAG}. */
    String QUERY_TAG = "query";

    /** The tag applied to all ActivePivot events related to real time queries: {@value REALTIME_TAG}. */
    String REALTIME_TAG = "realtime";

    /** The tag applied to all ActivePivot events related to transactions: {@value TRANSACTION_TAG}. */
    String TRANSACTION_TAG = "transaction";

    /**
     * Redirects this event to the relevant {@link IActivePivotHealthEventHandler
     * ActivePivotHealthEventHandler} method.
     *
     * @param activePivotHealthEventHandler the ActivePivot health event handler
     * @implNote customers can create their own events through this method
     */
    void accept(IActivePivotHealthEventHandler activePivotHealthEventHandler);

    @Override
    default void accept(IHealthEventHandler healthEventHandler) {
      // Only handlers that implement the ActivePivot interface get typed dispatch; a plain
      // IHealthEventHandler always receives these events through onUnknownEvent.
      if (healthEventHandler instanceof IActivePivotHealthEventHandler activePivotHealthEventHandler) {
        // This overload resolves at compile time to the ActivePivot-specific accept that each
        // event implements, so there is no recursion back into this default.
        accept(activePivotHealthEventHandler);
      } else {
        // No event is dropped: handlers without ActivePivot support still get the event through
        // the generic callback.
        healthEventHandler.onUnknownEvent(this);
      }
    }
  }
}
