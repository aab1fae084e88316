package com.ixdaro.activepivot.core.intf.internal.query;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.query.QueryException;
import com.ixdaro.tech.core.api.registry.IExtendedPluginValue;
import com.ixdaro.tech.core.api.registry.Registry;

import java.util.concurrent.CountedCompleter;
import java.util.concurrent.Future;

/**
 * Class that executes a query on a pivot.
 *
 */
public interface IActivePivotQueryExecutor extends IExtendedPluginValue {

  /** Default plug-in key for the query executor */
  public static final String DEFAULT_PLUGIN_KEY = "BASE";

  /**
   * Executes an asynchronous version of the input query on the pivot.
   *
   * <p>Depending on the implementation, some or all of the parallelization process of the execution
   * will happen in the <b>caller thread</b>.
   *
   * @param task A task to create forked sub tasks if needed
   * @param query The query to execute
   * @param <T> Return type of the query
   * @return The {@link Future} of the result
   * @throws IllegalArgumentException If there is no active attachment.
   */
  <T> Future<T> executeAsync(CountedCompleter<?> task, IAsyncAttachedQuery<T> query)
      throws QueryException;

  /**
   * Creates the query executor corresponding to the key.
   *
   * @param pluginKey Key of the executor
   * @return The created query executor
   * @throws IxdaRoRuntimeException if there is no query executor corresponding to the key
   */
  public static IActivePivotQueryExecutor create(final String pluginKey)
      throws IxdaRoRuntimeException {
    // The registry builds the plugin registered under IActivePivotQueryExecutor for this key; an
    // unknown key raises IxdaRoRuntimeException instead of returning null.
    // Pass DEFAULT_PLUGIN_KEY to get the base executor.
    return Registry.createExtendedPluginValue(IActivePivotQueryExecutor.class, pluginKey);
  }
}
