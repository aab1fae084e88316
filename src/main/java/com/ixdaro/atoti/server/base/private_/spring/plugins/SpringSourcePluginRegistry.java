package com.ixdaro.atoti.server.base.private_.spring.plugins;

import com.ixdaro.atoti.server.base.private_.session.IApplicationSession;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The Spring source plugins installed in the application, by key: their sources join the
 * application context of each session.
 */
public final class SpringSourcePluginRegistry {

  private static final Map<String, SpringSourcePlugin> PLUGINS = new ConcurrentHashMap<>();

  private SpringSourcePluginRegistry() {}

  /**
   * Registers a Spring source plugin, replacing the one registered under the same key.
   *
   * @param plugin the plugin
   */
  public static void register(final SpringSourcePlugin plugin) {
    // Registering a plugin under a key already in use replaces the plugin held there.
    PLUGINS.put(plugin.key(), plugin);
  }

  /**
   * Removes a Spring source plugin, if it is the one registered under its key.
   *
   * @param plugin the plugin
   */
  public static void clear(final SpringSourcePlugin plugin) {
    // The two-argument remove clears the entry only while it still maps to this plugin, so a
    // replacement under the same key stays.
    PLUGINS.remove(plugin.key(), plugin);
  }

  /**
   * @param session the session whose application context is built
   * @return the sources that the registered plugins add to the application context of the session
   */
  public static Set<Class<?>> getAdditionalSources(final IApplicationSession session) {
    // A source given by two plugins is kept once, at its first place. The order follows the map's
    // iteration order, which ConcurrentHashMap does not fix.
    final Set<Class<?>> sources = new LinkedHashSet<>();
    // This is a snapshot, so plugins registering meanwhile do not change this loop.
    for (final SpringSourcePlugin plugin : List.copyOf(PLUGINS.values())) {
      sources.addAll(plugin.getAdditionalSources(session));
    }
    return sources;
  }
}
