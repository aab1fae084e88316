package com.ixdaro.tech.core.api.query.realtime;

import com.ixdaro.tech.core.api.agent.IAgent;
import com.ixdaro.tech.core.api.query.IQuery;
import com.ixdaro.tech.core.api.query.QueryException;
import com.ixdaro.tech.core.api.registry.IExtendedPluginValue;

import java.util.List;

/**
 * Persistent query, continuously providing (real time) filtered and correctly computed results
 * upon real time refreshes and changes to the data involved in the query.
 *
 * @param <ResultT> Query result type. The update event is also of this type.
 * @param <UpdateT> Type of the update event that will be generated upon continuous query result
 *        updates.
 */
public interface IContinuousQuery<ResultT, UpdateT extends IContinuousQueryUpdate<ResultT>>
    extends IAgent, IExtendedPluginValue {

  /**
   * Retrieves the name associated with the continuous query.
   *
   * @return the name of the continuous query.
   */
  String getName();

  /**
   * Retrieves the underlying query
   *
   * @return the underlying query that was made continuous.
   */
  IQuery<ResultT> getQuery();

  /**
   * Retrieves an immutable copy of the current listener collection
   *
   * @return an immutable List containing the current listeners, can be empty but not null
   */
  List<? extends IContinuousQueryListener<ResultT, UpdateT>> getListeners();

  /**
   * Adds a listener to those listening for continuous query result update events.
   *
   * @param listener the new arrival
   */
  void addListener(final IContinuousQueryListener<ResultT, UpdateT> listener);

  /**
   * Removes the listener from the collection usually updated with continuous query results.
   *
   * @param listener the listener to remove
   */
  void removeListener(final IContinuousQueryListener<ResultT, UpdateT> listener);

  /**
   * Removes and returns all current listeners from those listening for update events on the
   * continuous query results.
   *
   * @return the list of listeners that were removed, can be empty but not null
   */
  List<? extends IContinuousQueryListener<ResultT, UpdateT>> removeAllListeners();

  /**
   * Retrieves the current result of the continuous query.
   * <p>
   * This value might be updated over time, expect drastic changes upon real-time changes / updates
   * of the monitored data. Avoid expecting identical values between methods calls, use update
   * listeners for this.
   *
   * @return the current view.
   * @throws QueryException if an error occurred during the continuous query.
   */
  ResultT currentView() throws QueryException;

}
