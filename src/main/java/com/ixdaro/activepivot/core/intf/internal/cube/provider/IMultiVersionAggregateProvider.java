package com.ixdaro.activepivot.core.intf.internal.cube.provider;

import com.ixdaro.activepivot.core.intf.api.location.IHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.internal.multiversion.squash.ISquashableAggregateProviderVersion;
import com.ixdaro.tech.core.api.registry.IExtendedPluginValue;
import com.ixdaro.tech.core.api.registry.IFactoryValue;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.IAsyncTransactionalMultiVersion;
import com.ixdaro.tech.mvcc.internal.ICompressibleMultiVersion;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

/**
 * MultiVersion of {@link IAggregateProviderVersion}.
 */
public interface IMultiVersionAggregateProvider
    extends IAsyncTransactionalMultiVersion, IExtendedPluginValue,
    ICompressibleMultiVersion, IInternalMemoryMonitored {

  /**
   * Creates a multi version of {@link IAggregateProvider}.
   * @param key
   *     Key of the {@link IMultiVersionAggregateProvider} extended plugin value
   *     to create.
   * @param base
   *     Base of the multi version to create.
   * @param initialEpoch
   *     Epoch the first version is attached to.
   * @return the created {@link IMultiVersionAggregateProvider}.
   */
  static IMultiVersionAggregateProvider create(
      final String key,
      final IAggregateProviderBase base,
      final IEpoch initialEpoch
  ) {
    // The key picks the registered extended plugin; the whole lookup is delegated to getFactory so
    // both entry points resolve keys the same way.
    final IFactoryValue<IMultiVersionAggregateProvider> factory = getFactory(key);
    // The factory receives the base and the initial epoch in this order, and the first version of
    // the new multi version is attached to that epoch.
    return factory.create(base, initialEpoch);
  }

  /**
   * Gets the factory of a multi version of {@link IAggregateProvider}.
   * @param key
   *     Key of the {@link IMultiVersionAggregateProvider} extended plugin value
   *     to get.
   * @return the obtained {@link IFactoryValue}.
   */
  static IFactoryValue<IMultiVersionAggregateProvider> getFactory(
      final String key) {
    // Resolves through the global Registry, unlike the partial provider selector, which takes an
    // explicit registry.
    return Registry.getExtendedPluginValue(IMultiVersionAggregateProvider.class, key);
  }

  /**
   * Narrowed so callers can squash the latest version without a cast.
   */
  @Override
  ISquashableAggregateProviderVersion getMostRecentVersion();

  /**
   * Narrowed return type: committing yields an aggregate provider version.
   */
  @Override
  IAggregateProviderVersion commit(IEpoch epoch);

  /**
   * Narrowed to the aggregate provider transaction type.
   */
  @Override
  IAggregateProviderTransaction getTransaction();

  /**
   * Same narrowing as getTransaction, for the call that opens a transaction when none is open.
   */
  @Override
  IAggregateProviderTransaction getOrCreateTransaction();

  /**
   * Gets the {@link IHierarchicalMapping}.
   *
   * @return the associated {@link IHierarchicalMapping}.
   */
  IHierarchicalMapping getHierarchicalMapping();
}
