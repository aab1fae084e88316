package com.ixdaro.activepivot.core.intf.internal.cube.provider.multi;

import com.ixdaro.activepivot.core.intf.internal.cube.provider.IMultiVersionGlobalAggregateProvider;
import com.ixdaro.tech.chunks.internal.memory.ICompressible;

/**
 * Interface for chunks provider containing a single chunks provider of a different size. It enables
 * the System to work on a projected set of well defined chunks.
 * <p>
 * It is also able to deal with hierarchies that may not be fully displayed for each location.
 *
 */
public interface IPartialAggregateProvider extends IPartialProvider, ICompressible {

  /**
   * @return the delegate provider.
   */
  IMultiVersionGlobalAggregateProvider getDelegate();

  /**
   * Return the name of the partial aggregate provider.
   *
   * @return the provider name
   */
  String getName();

}
