/*
 * Registers the SQL bridge with Atoti by reporting one plugin value contribution that binds the
 * Plugin type to SqlBridgePlugin.
 */
package com.ixdaro.atoti.sqlbridge.private_;

import com.ixdaro.atoti.application.internal.plugins.Plugin;
import com.ixdaro.atoti.sqlbridge.internal.SqlBridgePlugin;
import com.ixdaro.tech.core.internal.contributions.IPluginValueContribution;
import com.ixdaro.tech.core.internal.contributions.IRegistryContributor;
import com.ixdaro.tech.core.internal.contributions.impl.PluginValueContribution;

import java.util.Set;

/**
 * Implementation of a {@link IRegistryContributor} to contribute the SQL bridge {@link Plugin} to Atoti.
 */
public class RegistryContributions implements IRegistryContributor {

  /**
   * Each call returns the same single contribution, so the registry gets one SQL bridge plugin
   * binding.
   */
  @Override
  public Set<IPluginValueContribution> getPluginValueContributions() {
    // Set.of builds an unmodifiable set, so callers cannot add to or remove from what is returned.
    return Set.of(
      new PluginValueContribution(Plugin.class, SqlBridgePlugin.class)
    );
  }
}
