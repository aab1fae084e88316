package com.ixdaro.atoti.application.internal.plugins;

import com.ixdaro.tech.core.api.registry.IPluginValue;

/**
 * A plugin of the application, contributed to the registry as a value of this plugin type.
 *
 * <p>The start of the application installs every plugin of the registry before it opens the
 * session; installing registers the plugin where the application looks for its parts.
 */
public interface Plugin extends IPluginValue {

  /** Registers this plugin in the registries of the application. */
  void install();

  /** Removes this plugin from the registries where {@link #install()} registered it. */
  void uninstall();
}
