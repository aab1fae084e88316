package com.ixdaro.activepivot.core.intf.internal.multiversion.squash;

import com.ixdaro.activepivot.core.intf.internal.cube.provider.IAggregateProviderHolderBase;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IAggregateProviderHolderVersion;
import com.ixdaro.tech.mvcc.api.IVersion;
import com.ixdaro.tech.mvcc.internal.IDiscardableVersion;
import com.ixdaro.tech.mvcc.internal.ISquashableVersion;
import com.ixdaro.tech.mvcc.internal.structure.IVersionTreeRewriting;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

/**
 * Interface of a further specialization of {@link ISquashableVersion} for aggregate providers
 * holder versions.
 * <p>
 * This holder is in charge of keeping a reference of the alive aggregate provider heads when there
 * is no alive cube version.
 *
 */
public interface ISquashableAggregateProviderHolderVersion
    extends IVersion,
        IInternalMemoryMonitored,
        IDiscardableVersion,
        ISquashableVersion<ISquashableAggregateProviderHolderVersion>,
        IAggregateProviderHolderVersion,
        IVersionTreeRewriting {

  /** @return The aggregate provider holder base of this version tree. */
  IAggregateProviderHolderBase getBase();

  /**
   * Narrows the return type so that walking forward along the chain stays within squashable holder
   * versions, letting squashAllAfter reach every later version without casts.
   */
  ISquashableAggregateProviderHolderVersion getNext();

  /**
   * Land into a new state since the end of this revision tree is about to be modified.
   *
   * <p>Go down the version tree, the state of an intermediate version will be cloned to a new base
   * and data inherited from these versions must be drilled down deep into the leaves of the version
   * tree (the store partitions).
   */
  void squashAllAfter();
}
