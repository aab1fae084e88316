package com.ixdaro.tech.core.internal.query;

import com.ixdaro.tech.core.api.query.QueryException;
import com.ixdaro.tech.core.api.registry.IExtendedPluginValue;
import com.ixdaro.tech.core.api.registry.Registry;

/**
 * Base interface of query plugins that are attached to, or build on, some other existing query
 * object. Such plugin differs from usual {@link IQuery} implementations because they wrap an
 * existing query object, instead of referencing something to query.
 */
public interface IAttachedQuery<ResultT> extends IExtendedPluginValue {

  /**
   * Returns the originating query that was used to build this object.
   *
   * @return the originating query
   */
  IInternalQuery<ResultT> getOriginatingQuery();

  /**
   * Runs this query.
   *
   * @return query result
   * @throws QueryException on any error
   */
  ResultT execute() throws QueryException;

  /**
   * Builds an attached query from its plugin key and parameters, using the registered
   * extended plugin.
   *
   * @param pluginKey Plugin key
   * @param parameters Factory parameters
   * @return the attached query
   * @param <R> Result type
   */
  static <R> IAttachedQuery<R> create(String pluginKey, Object... parameters) {
    // The cast is unchecked. A plugin whose result type differs from R is not caught here and only
    // fails with ClassCastException where a result is used.
    return (IAttachedQuery<R>) Registry.getExtendedPluginValue(IAttachedQuery.class, pluginKey)
        .create(parameters);
  }

}
