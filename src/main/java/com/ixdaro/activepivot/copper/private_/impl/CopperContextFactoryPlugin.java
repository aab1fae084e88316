/*
 * Registers two Copper context factories, one for data cubes and one for query cubes, as the
 * values of a single plugin, adding both when the plugin is constructed.
 */
package com.ixdaro.activepivot.copper.private_.impl;

import com.ixdaro.activepivot.copper.private_.querycube.QueryCubeContextFactory;
import com.ixdaro.activepivot.core.intf.internal.copper.ICopperContextFactory;
import com.ixdaro.tech.core.internal.registry.impl.Plugin;

/**
 * {@link Plugin} for {@link ICopperContextFactory}.
 *
 */
public class CopperContextFactoryPlugin extends Plugin<ICopperContextFactory> {

  /** Constructor. */
  public CopperContextFactoryPlugin() {
    this.add(new DataCubeContextFactory());
    this.add(new QueryCubeContextFactory());
  }
}
