package com.ixdaro.activepivot.core.impl.private_.cube.provider.impl;

import com.ixdaro.activepivot.core.intf.api.location.IHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IAggregateProviderTransaction;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IMultiVersionAggregateProvider;
import com.ixdaro.activepivot.core.intf.internal.structure.IPivotMultiVersionTreeRewriting;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.impl.AAsyncTransactionalMultiVersion;

/**
 * Abstract base class for multi versions of aggregate providers.
 *
 * @param <B> Type of the base
 * @param <V> Type of the version
 * @param <T> Type of the transaction
 */
public abstract class AMultiVersionAggregateProvider<
        B extends AAggregateProviderBase,
        V extends AAggregateProviderVersion<V, B, T>,
        T extends IAggregateProviderTransaction>
    extends AAsyncTransactionalMultiVersion<B, T, V> implements IMultiVersionAggregateProvider,
        IPivotMultiVersionTreeRewriting {

  /**
   * Constructor.
   *
   * @param base Base of the provider
   */
  protected AMultiVersionAggregateProvider(final B base) {
    // This constructor starts from a fresh base; the persistence variant also supplies an initial
    // epoch.
    super(base);
  }

  /**
   * Protected constructor for MV built from persistence.
   *
   * @param base Base of the first version
   * @param initialEpoch Epoch of the first version
   */
  protected AMultiVersionAggregateProvider(final B base, final IEpoch initialEpoch) {
    super(base, initialEpoch);
  }

  /**
   * Constructor for restoring. To be overridden and used for restoring only.
   *
   * @param base Base of the provider
   * @param version Version of the provider
   * @param transaction Concrete transaction
   */
  protected AMultiVersionAggregateProvider(final B base, final V version, final T transaction) {
    super(base, version, transaction);
  }

  /**
   * Empty constructor. To be overridden and used for restoring only.
   */
  protected AMultiVersionAggregateProvider() {
    // This leaves base, version and transaction all null, so it is usable only when a restore
    // fills them in afterwards.
    super(null, null, null);
  }

  @Override
  public IHierarchicalMapping getHierarchicalMapping() {
    return this.base.getHierarchicalMapping();
  }

  /** {@inheritDoc} */
  @Override
  public String getType() {
    return this.base.getType();
  }

  /**
   * Gets the epoch id of the most recent version.
   *
   * @return the epoch id of the most recent version
   */
  public long getLatestEpoch() {
    // This cast assumes the most recent version is always an AAggregateProviderVersion, which the
    // generic bound V guarantees.
    return ((AAggregateProviderVersion<?, ?, ?>) this.getMostRecentVersion()).getEpochId();
  }
}
