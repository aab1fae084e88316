package com.ixdaro.tech.core.api.query.realtime;

/**
 * Listener to be triggered upon continuous query updates.
 * <p>
 * It follows the same update mechanism as the {@link IContinuousQuery} it listens to.
 *
 * @param <ResultT> the query result type
 * @param <UpdateT> the update event type
 */
public interface IContinuousQueryListener<ResultT, UpdateT extends IContinuousQueryUpdate<ResultT>> {

  /**
   * Method to intercept the listener registration
   *
   * @param continuousQuery the continuous query this listener was registered to
   */
  default void registration(final IContinuousQuery<? extends ResultT, ? extends UpdateT> continuousQuery) {
    // do nothing by default
  }

  /**
   * Method to intercept the listener deregistration
   *
   * @param continuousQuery the continuous query where the listener was deregistered from
   */
  default void deregistration(final IContinuousQuery<? extends ResultT, ? extends UpdateT> continuousQuery) {
    // do nothing by default
  }

  /**
   * Cleanup method usually triggered upon removal/closure of the receiver.
   * <p>
   * Default implementation calls the {@link #deregistration(IContinuousQuery)} method.
   * <p>
   * This method is called when a {@link IContinuousQueryListener listener} is explicitly
   * deregistered, but it can also be triggered upon topology changes. The exact first parameter
   * {@link IContinuouslyQueryable reset context} is not implied. The second parameter indicates if
   * the topology of the reseted component has changed. The third parameter suggests the potentially
   * affected continuous query, depending on the topology change. Client implementations may decide
   * to reregister the underlying query upon particular topology changes.
   *
   * @param resetContext the optional context that led to the reset
   * @param topologyChanged if the corresponding topology has changed or not
   * @param continuousQuery the potential continuous query whose topology impacted the listener
   */
  default void reset(final IContinuouslyQueryable resetContext, final boolean topologyChanged,
      final IContinuousQuery<? extends ResultT, ? extends UpdateT> continuousQuery) {
    // Every reset counts as a deregistration by default, whatever the topology flag and even when
    // the context is null.
    deregistration(continuousQuery);
  }

  /**
   * Triggers the listener with an updated continuous query view.
   * <p>
   * This method will be called whatever the impact of the update.
   * <p/>
   *
   * @param update the update event to process
   */
  void viewUpdated(final UpdateT update);
}
