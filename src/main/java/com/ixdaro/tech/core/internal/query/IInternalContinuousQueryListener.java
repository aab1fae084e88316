package com.ixdaro.tech.core.internal.query;

import com.ixdaro.tech.core.api.query.realtime.IContinuouslyQueryable;

/**
 * <p>Internal listener that is notified of the updates of an {@link IInternalContinuousQuery},
 * during its lifecycle.</p>
 * @param <R> the result type
 * @param <U> the update type
 */
public interface IInternalContinuousQueryListener<R, U extends IInternalContinuousQueryUpdate<R>> {

  /**
   * Method that is called when this listener is used to listen to
   * a continuous query.
   *
   * @param continuousQuery the node on which this listener registered itself
   */
  default void registration(IInternalContinuousQuery<? extends R, ? extends U> continuousQuery) {
    // Do nothing by default
  }

  /**
   * Method that is called when this listener is no longer used to listen
   * to a continuous query.
   *
   * @param continuousQuery the node on which this listener de-registered itself
   */
  default void deregistration(
      IInternalContinuousQuery<? extends R, ? extends U> continuousQuery) {
    // Do nothing by default
  }

  /**
   * Method that is called when the listened queryable is reset.
   * <p>
   * It indicates that listeners must not only reset themselves to reset
   * and recreate from the beginning, but also that the listened
   * continuous query has been itself deregistered and must therefore
   * be reregistered.
   *
   * @param queryable the queryable that is being reset
   * @param topologyChanged <code>true</code> if the topology has changed
   * @param continuousQuery the continuous query on which this listener
   *                        ran {@link #deregistration(IInternalContinuousQuery)}
   */
  default void reset(
      IContinuouslyQueryable queryable,
      boolean topologyChanged,
      IInternalContinuousQuery<? extends R, ? extends U> continuousQuery) {
    // By default, call the deregistration method
    deregistration(continuousQuery);
  }

  /**
   * Method that is notified when a new continuous query update is
   * received (i.e. something has been added to or removed to the
   * result of the continuous query).
   *
   * @param update new continuous query update
   */
  void viewUpdated(U update);

}
