package com.ixdaro.activepivot.core.intf.internal.cube.provider.multi;

import com.ixdaro.tech.chunks.internal.memory.ICompressible;

/**
 * Interface for an aggregate provider that contains multiple aggregate providers.
 * <p>
 * It does nothing more than the IAggregateProvider, except allow casting into different
 * IMultipleChunksWithJustInTimeChunksProvider.
 *
 */
public interface IMultipleAggregateProvider extends ICompressible {

  /**
   * Name defining the plugin to be used to create the sub aggregate providers.
   */
  String UNDERLYINGPROVIDER_PLUGINKEY = "underlyingProvider.pluginKey";

  /**
   * Default plugin to be used.
   */
  String DEFAULT_UNDERLYINGPROVIDER_PLUGINKEY = "JUST_IN_TIME";

}
