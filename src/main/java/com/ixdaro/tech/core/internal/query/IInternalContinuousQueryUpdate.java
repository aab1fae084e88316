package com.ixdaro.tech.core.internal.query;

/**
 * {@link IInternalContinuousQueryListener} update notification.
 */
public interface IInternalContinuousQueryUpdate<R> {

  /**
   * Returns the continuous query that fired the update.
   *
   * @return continuous query
   */
  IInternalContinuousQuery<R, ?> getInternalContinuousQuery();

  /**
   * Returns the input event that caused the view update.
   * <p>
   * Return <code>null</code> if the continuous query was
   * just registered, deregistered or refreshed.
   *
   * @return the event
   */
  Object getEvent();

  /**
   * Returns the element that was added to the current view,
   * or <code>null</code> if the view was just refreshed.
   *
   * @return added line
   */
  R getAdded();

  /**
   * Returns the element that was removed from the current view,
   * or <code>null</code> if the view was just refreshed.
   *
   * @return removed line
   */
  R getRemoved();

  /**
   * Returns the complete result in case of refresh, or <code>null</code>
   * otherwise.
   *
   * @return complete query result
   */
  R getRefreshed();

}
