package com.ixdaro.activepivot.core.intf.internal.cube.provider;

import com.ixdaro.activepivot.core.intf.internal.multiversion.squash.ISquashableAggregateProviderHolderVersion;
import com.ixdaro.activepivot.core.intf.internal.structure.IPivotMultiVersionTreeRewriting;
import com.ixdaro.tech.core.internal.monitoring.IMonitoredComponent;
import com.ixdaro.tech.mvcc.internal.IAsyncTransactionalMultiVersion;
import com.ixdaro.tech.mvcc.internal.ICompressibleMultiVersion;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

/**
 * MultiVersion of {@link IAggregateProviderHolderVersion}.
 */
public interface IMultiVersionAggregateProviderHolder
    extends IAsyncTransactionalMultiVersion,
    IPivotMultiVersionTreeRewriting,
    ICompressibleMultiVersion,
    IInternalMemoryMonitored,
    IMonitoredComponent {

  /**
   * Gets the open {@link IAggregateProviderHolderTransaction} attached to this multi version.
   *
   * @return the open transaction if any, <code>null</code> otherwise.
   */
  @Override
  IAggregateProviderHolderTransaction getTransaction();

  /**
   * Unlike getTransaction, this opens a holder transaction when none is open, with the same
   * narrowed type.
   */
  @Override
  IAggregateProviderHolderTransaction getOrCreateTransaction();

  /**
   * Narrowed so the holder's latest version can be squashed without a cast.
   */
  @Override
  ISquashableAggregateProviderHolderVersion getMostRecentVersion();

  /**
   * Gets the {@link IAggregateProviderHolderBase base} for this multi version.
   *
   * @return The base.
   */
  IAggregateProviderHolderBase getBase();

  /**
   * Close all open transactions and release all stored object versions. This multiversion will be
   * "empty" after this method returns.
   */
  void stop();

}
