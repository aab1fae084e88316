package com.ixdaro.activepivot.core.intf.internal.query.aggregates;

import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.api.description.IPluginDefinition;
import com.ixdaro.activepivot.core.intf.api.query.realtime.IGetAggregatesContinuousQuery;
import com.ixdaro.activepivot.core.intf.api.realtime.IAggregatesContinuousHandlerInfo;
import com.ixdaro.activepivot.core.intf.api.realtime.IStream;
import com.ixdaro.activepivot.core.intf.api.realtime.IStreamListener;
import com.ixdaro.activepivot.core.intf.internal.IRebuildable;
import com.ixdaro.tech.core.api.registry.IExtendedPluginValue;
import com.ixdaro.tech.core.api.registry.IFactoryValue;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.core.internal.monitoring.IMonitoredComponent;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.api.IVersion;

import jakarta.annotation.Nullable;

import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Collection of {@link IGetAggregatesContinuousQuery}.
 *
 * <p>When a new event is received from a topic, the engine is in charge of invalidating or updating
 * {@link ICellSet} obtained through query execution.
 */
public interface IAggregatesContinuousQueryEngine
    extends IMonitoredComponent, IStreamListener, IRebuildable<IVersion>, IExtendedPluginValue,
        AutoCloseable {

  /** Key of the default implementation of {@link IAggregatesContinuousQueryEngine}. */
  String DEFAULT_PLUGIN_KEY = "SYNC";

  /**
   * Registers a new query to be notified of datastore updates.
   *
   * @param gacq query to register
   */
  void register(IGetAggregatesContinuousQuery gacq);

  /**
   * Registers a new query to be notified of datastore updates.
   *
   * @param gacq query to register
   */
  void register(IMultiGetAggregatesNotificationContinuousQuery gacq);

  /**
   * Unregisters a query to not be notified of datastore updates anymore.
   *
   * @param gacq query to unregister
   */
  void unregister(IGetAggregatesContinuousQuery gacq);

  /**
   * Unregisters a query to not be notified of datastore updates anymore.
   *
   * @param gacq query to unregister
   */
  void unregister(IMultiGetAggregatesNotificationContinuousQuery gacq);

  /**
   * Callback method to process datastore updates.
   *
   * @param stream stream which triggered the update
   * @param event event propagated by the stream
   * @param epoch epoch in which the update takes effect
   * @param <EventT> type of events propagated by the stream
   * @return true to expire the epoch
   */
  @Override
  <EventT> boolean onEvent(IStream<EventT> stream, EventT event, IEpoch epoch);

  /**
   * Resets all queries, usually because subscription was lost. If full reversion is set to true,
   * all listeners should report their update know.
   *
   * @param fullReset full reversion
   */
  void reset(boolean fullReset);

  /**
   * Gets the streams used by the queries.
   *
   * @return an unmodifiable map
   */
  Map<String, IStream<?>> getStreams();

  /**
   * If the stream implied by this database store is not yet registered, then this method will
   * register it to this engine and process the current state of the data store as if it had been
   * gigantic update.
   *
   * @param storeName Name of the database store to track.
   */
  void ensureStream(String storeName);

  /**
   * Registers a map of additional dependencies and the handlers which depend on them.
   *
   * @param dependenciesToHandlers the additional dependencies
   */
  void registerHandlersDependencies(
      Map<String, Set<IAggregatesContinuousHandlerInfo>> dependenciesToHandlers);

  /**
   * Gets all registered queries.
   *
   * @return all registered queries
   */
  Collection<IRegisteredGetAggregatesContinuousQuery> getAllRegisteredQueries();

  /**
   * Is the query engine empty?
   *
   * @return true if empty
   */
  boolean isEmpty();

  /**
   * Returns the plugin properties of this engine; the value may be null.
   */
  @Nullable
  Properties getProperties();

  /**
   * Narrows AutoCloseable.close so that closing the engine declares no checked exception.
   */
  @Override
  void close();

  /**
   * Finds and builds the plugin used instantiate the {@link IAggregatesContinuousQueryEngine}.
   *
   * @param pluginDefinition the definition of the plugin to search
   * @param pivot the pivot to provide to the plugin
   * @return the created instance
   */
  static IAggregatesContinuousQueryEngine create(
      IPluginDefinition pluginDefinition, IMultiVersionActivePivot pivot) {
    // The plugin key of the definition chooses the implementation; DEFAULT_PLUGIN_KEY names the
    // default one.
    final IFactoryValue<IAggregatesContinuousQueryEngine> handlerFactory =
        Registry.getExtendedPluginValue(
            IAggregatesContinuousQueryEngine.class, pluginDefinition.getPluginKey());
    // The pivot and the definition's properties are handed to the factory, which builds the engine
    // from them.
    return handlerFactory.create(pivot, pluginDefinition.getProperties());
  }
}
