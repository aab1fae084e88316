package com.ixdaro.tech.core.internal.query;

import com.ixdaro.tech.core.api.agent.IAgent;
import com.ixdaro.tech.core.api.query.IQuery;
import com.ixdaro.tech.core.api.query.QueryException;
import com.ixdaro.tech.core.api.query.realtime.IContinuousQuery;
import com.ixdaro.tech.core.api.registry.IExtendedPluginValue;

import java.util.List;

/**
 * Internal extension of {@link IContinuousQuery}.
 */
public interface IInternalContinuousQuery<R, U extends IInternalContinuousQueryUpdate<R>>
    extends IAgent, IExtendedPluginValue, IContinuousQuery {

  /**
   * getName is declared again here, so an implementation supplies one name that serves every
   * extended interface that declares it.
   */
  @Override
  String getName();

  /**
   * Returns the query object that was passed during construction.
   *
   * @return the query
   */
  IQuery getInternalQuery();

  /**
   * Returns the list of listeners for this continuous query.
   * The list is empty if no listeners are registered.
   *
   * @return the registered listeners
   */
  List<? extends IInternalContinuousQueryListener<R, U>> getInternalListeners();

  /**
   * Registers a listener that will be notified of the updates of this continuous query.
   *
   * @param listener the listener to register
   */
  void addInternalListener(IInternalContinuousQueryListener<R, U> listener);

  /**
   * Deregisters a listener, so that it is not notified anymore
   * of the updates of this continuous query.
   * <p>
   * Does nothing if the listener was not registered.
   *
   * @param listener the listener to remove
   */
  void removeInternalListener(IInternalContinuousQueryListener<R, U> listener);

  /**
   * Removes all listeners from this continuous query.
   *
   * @return the removed listeners
   */

  List<? extends IInternalContinuousQueryListener<R, U>> removeAllInternalListeners();

  /**
   * Returns the current continuous query view result.
   *
   * @return the query result
   * @throws QueryException on any error
   */
  R currentView() throws QueryException;

}
