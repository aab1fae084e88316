package com.ixdaro.tech.core.api.registry;

/**
 * The interface defining an extended plugin.
 *
 * @param <V> the type of values
 * @see AtotiExtendedPlugin
 */
public interface IExtendedPlugin<V> extends IPlugin<IFactoryValue<V>> {

  /**
   * Add a new value associated to the given key, as a {@link IFactoryValue}.
   *
   * @param key the extended plugin key
   * @param description the description for IPluginValue tooling
   * @param clazz the Class of the implementation
   */
  <T extends V> void add(String key, String description, Class<T> clazz);

}
