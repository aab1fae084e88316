package com.ixdaro.tech.core.api.query.realtime;

/**
 * Information updated by {@link IContinuousQuery} upon continuous query changes.
 *
 * @param <ResultT> The query result type
 */
public interface IContinuousQueryUpdate<ResultT> {

  /**
   * Retrieves the continuous query that originated this update instance.
   *
   * @return the continuous query source of this update under its simplest form, as a
   *         IContinuousQuery. Never null.
   */
  IContinuousQuery<ResultT, ?> getContinuousQuery();

  /**
   * Retrieves the raw event that triggered a continuous query update
   *
   * @return This event may be useless, prefer {@link #getAdded()} or {@link #getRemoved()}, and if
   *         they are null, the continuous query view changed because of real time refreshes or
   *         topology changes, impossible to easily mimic. They are not material in the continuous
   *         query to be updates.
   */
  Object getEvent();

  /**
   * Gets the elements added to the changed view
   *
   * @return the faster changelog information if available
   */
  ResultT getAdded();

  /**
   * Gets the elements removed from the changed view
   *
   * @return the faster changelog information if available
   */
  ResultT getRemoved();

  /**
   * Gets the elements refreshed in the actual changed view. This usually happens after I/O data
   * updates or data loading.
   *
   * @return the faster changelog information if available
   */
  ResultT getRefreshed();
}
