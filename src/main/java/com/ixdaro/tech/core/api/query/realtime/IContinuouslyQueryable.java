package com.ixdaro.tech.core.api.query.realtime;

import com.ixdaro.tech.core.api.query.IQuery;
import com.ixdaro.tech.core.api.query.IQueryable;
import com.ixdaro.tech.core.api.query.QueryException;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Collection;
import java.util.Properties;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Interface for the queryables that can also be queried continuously, keeping registered
 * continuous queries up to date with changes in real time.
 */
public interface IContinuouslyQueryable extends IQueryable {

  /**
   * Registers a continuous version of the user provided query to keep up with changes in real time.
   * <p>
   * The properties are parameters that will be passed down to threads used for continuous query
   * refreshes.
   * <p>
   * The return value is not always non null. It is the case when continuous queries are not
   * supported or when this queryable did not accept the continuous query filter provided by the
   * caller.
   *
   * @param queryName the continuous query name
   * @param query the user query
   * @param queryExecutionParameters the query properties
   * @param listeners the optional listeners to attach directly to the continuous query after
   *        registration. The method will make sure the listeners are called directly after the
   *        returned continuous query has the initial {@link IContinuousQueryUpdate update}. Null is
   *        acceptable.
   * @param listenersFilter predicate allowing the listeners to be bypassed for some specific update
   *        events. The default value is the filter will let everything pass
   *
   * @param <ResultT> the result type of the query. The continuous query's event will also be of
   *        this type.
   * @param <UpdateT> its sub type for continuous query updates
   * @return the continuous query, if this queryable supports implied filters
   * @throws QueryException if an error occurs
   * @see IContinuousQuery
   * @see Predicate
   */
  @Nullable
  <ResultT extends Object, UpdateT extends IContinuousQueryUpdate<ResultT>> IContinuousQuery<ResultT, UpdateT> registerContinuousQuery(
      final String queryName,
      final IQuery<ResultT> query,
      final Properties queryExecutionParameters,
      final Collection<? extends IContinuousQueryListener<ResultT, UpdateT>> listeners,
      final Predicate<Object> listenersFilter)
      throws QueryException;

  /**
   * Registers a continuous version of the user provided query to keep up with changes in real time.
   * <p>
   * The properties are parameters that will be passed down to threads used for continuous query
   * refreshes.
   *
   * @param <ResultT> the result type of the query. The continuous query's event will also be of
   *        this type.
   * @param <UpdateT> its sub type for continuous query updates
   *
   * @param queryName the continuous query name
   * @param query the user query
   * @param queryExecutionParameters the query properties
   * @param listeners the optional listeners to attach directly to the continuous query after
   *        registration. The method will make sure the listeners are called directly after the
   *        returned continuous query has the initial {@link IContinuousQueryUpdate update}. Null is
   *        acceptable.
   * @return the continuous query
   * @throws QueryException if an error occurs
   * @see IContinuousQuery
   * @see Predicate
   */
  @Nonnull
  default <ResultT extends Object, UpdateT extends IContinuousQueryUpdate<ResultT>> IContinuousQuery<ResultT, UpdateT> registerContinuousQuery(
      final String queryName,
      final IQuery<ResultT> query,
      final Properties queryExecutionParameters,
      final Collection<? extends IContinuousQueryListener<ResultT, UpdateT>> listeners)
      throws QueryException {
    // Passes a filter that accepts every event, so listeners see every update.
    final IContinuousQuery<ResultT, UpdateT> result = registerContinuousQuery(queryName,
        query,
        queryExecutionParameters,
        listeners,
        o -> true);
    // Checked only when assertions are enabled; without them a null from an implementation that
    // does not support continuous queries is returned despite the @Nonnull contract.
    assert (result != null);
    return result;
  }

  /**
   * Retrieves the names of the registered continuous queries.
   *
   * @return the set of continuous query names which is null only if the underlying implementation
   *         is unable to provide information. It is usually case when some operations are not
   *         supported such as the continuously queryable is not a local one (rmi/networking) or
   *         because of the physical state of the instance.
   */
  Set<String> registeredContinuousQueryNames();

  /**
   * Retrieves a continuous query instance with continuously updated contents.
   *
   * @param queryName the continuous query name
   * @return the continuous query or null
   *
   * @param <ResultT> Query result type. The update event is also of this type.
   * @param <UpdateT> Type of the update event that will be generated upon continuous query result
   *        updates.
   */
  <ResultT extends Object, UpdateT extends IContinuousQueryUpdate<ResultT>> IContinuousQuery<ResultT, UpdateT> getContinuousQuery(
      final String queryName);

  /**
   * Unregisters a continuous query.
   *
   * @param queryName the continuous query name
   */
  void unregisterContinuousQuery(final String queryName);

  /**
   * Unregisters all continuous queries.
   */
  void unregisterAllContinuousQueries();

}
