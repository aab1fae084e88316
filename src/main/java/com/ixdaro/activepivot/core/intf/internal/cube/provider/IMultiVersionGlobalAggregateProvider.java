package com.ixdaro.activepivot.core.intf.internal.cube.provider;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.ProviderCoordinate;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.multi.impl.AggregateProviderCreationContext;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.multi.impl.AggregateProviderCreationParts;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.internal.multiversion.squash.ISquashableGlobalAggregateProviderVersion;
import com.ixdaro.tech.core.api.registry.IExtendedPluginValue;
import com.ixdaro.tech.core.api.registry.IFactoryValue;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.core.internal.monitoring.IMonitoredComponent;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.IAsyncTransactionalMultiVersion;
import com.ixdaro.tech.mvcc.internal.ICompressibleMultiVersion;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import java.util.Collection;

/**
 * MultiVersion of {@link IGlobalAggregateProviderVersion}.
 */
public interface IMultiVersionGlobalAggregateProvider
    extends IAsyncTransactionalMultiVersion, IExtendedPluginValue,
    ICompressibleMultiVersion, IMonitoredComponent, IInternalMemoryMonitored {

  /**
   * Creates a multi version of {@link IMultiVersionGlobalAggregateProvider}.
   * @param key
   *     Key of the {@link IMultiVersionGlobalAggregateProvider} extended plugin value
   *     to create.
   * @param parts All the dependencies required to create the provider.
   * @param context the context of the provider creation
   * @return the created {@link IMultiVersionGlobalAggregateProvider}.
   */
  static IMultiVersionGlobalAggregateProvider create(
      final String key,
      final AggregateProviderCreationParts parts,
      final AggregateProviderCreationContext context) {
    // Same lookup path as getFactory; the factory receives the creation parts and context in this
    // order.
    final IFactoryValue<IMultiVersionGlobalAggregateProvider> factory = getFactory(key);
    // The factory is called with both arguments as given; nothing here checks them beforehand.
    return factory.create(parts, context);
  }

  /**
   * Gets the factory of a multi version of {@link IMultiVersionGlobalAggregateProvider}.
   * @param key
   *     Key of the {@link IMultiVersionGlobalAggregateProvider} extended plugin value
   *     to get.
   * @return the obtained {@link IFactoryValue}.
   */
  static IFactoryValue<IMultiVersionGlobalAggregateProvider> getFactory(
      final String key) {
    // Resolves the factory through the global Registry under this interface's class; the key
    // selects the implementation.
    return Registry.getExtendedPluginValue(IMultiVersionGlobalAggregateProvider.class, key);
  }

  /**
   * Returns the coordinate which defines this underlying provider.
   *
   * @return coordinate of this provider
   */
  ProviderCoordinate getProviderCoordinate();

  /**
   * Narrowed so the latest global version can be squashed without a cast.
   */
  @Override
  ISquashableGlobalAggregateProviderVersion getMostRecentVersion();

  /**
   * Committing yields a global provider version, which exposes retrievals and partitioning.
   */
  @Override
  IGlobalAggregateProviderVersion commit(IEpoch epoch);

  /**
   * Narrowed to the global aggregate provider transaction type.
   */
  @Override
  IGlobalAggregateProviderTransaction getTransaction();

  /**
   * Same narrowing as getTransaction, for the call that opens a transaction when none is open.
   */
  @Override
  IGlobalAggregateProviderTransaction getOrCreateTransaction();

  /**
   * Gets the {@link IInternalHierarchicalMapping}.
   *
   * @return the associated {@link IInternalHierarchicalMapping}.
   */
  IInternalHierarchicalMapping getHierarchicalMapping();

  /**
   * Returns the measures captured by this provider.
   *
   * @return measures
   */
  Collection<String> getMeasures();

  /**
   * Disposes it and all its versions.
   */
  void stop();
}
