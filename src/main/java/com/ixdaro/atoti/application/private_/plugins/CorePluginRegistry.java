package com.ixdaro.atoti.application.private_.plugins;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The core plugins installed in the application, by name: each is set up with every session that
 * opens.
 */
public final class CorePluginRegistry {

  private static final Map<String, CorePlugin> PLUGINS = new ConcurrentHashMap<>();

  private CorePluginRegistry() {}

  /**
   * Registers a core plugin, replacing the one registered under the same name.
   *
   * @param plugin the plugin
   */
  public static void register(final CorePlugin plugin) {
    PLUGINS.put(plugin.getName(), plugin);
  }

  /**
   * Removes a core plugin, if it is the one registered under its name.
   *
   * @param plugin the plugin
   */
  public static void clear(final CorePlugin plugin) {
    // The two-argument remove drops the entry only while it still maps to this very plugin, so a
    // replacement registered under the same name stays.
    PLUGINS.remove(plugin.getName(), plugin);
  }

  /**
   * @return the core plugins registered now
   */
  public static List<CorePlugin> getPlugins() {
    // A copy, so callers loop over a fixed list while plugins register or clear.
    return List.copyOf(PLUGINS.values());
  }
}
