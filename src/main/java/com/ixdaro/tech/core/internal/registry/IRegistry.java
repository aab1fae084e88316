package com.ixdaro.tech.core.internal.registry;

import com.ixdaro.tech.core.api.registry.IExtendedPlugin;
import com.ixdaro.tech.core.api.registry.IExtendedPluginValue;
import com.ixdaro.tech.core.api.registry.IFactory;
import com.ixdaro.tech.core.api.registry.IPlugin;
import com.ixdaro.tech.core.api.registry.IPluginValue;

/**
 * Primary objects registry.
 * <p>
 * Objects can be retrieved and created from this registry. Plugin and type mappings are found here.
 */
public interface IRegistry {

  /**
   * Gets registry name.
   *
   * @return Registry name
   */
  String getName();

  /**
   * Sets registry name.
   *
   * @param name registry name
   */
  void setName(String name);

  /**
   * Factory method. Returns an object of the registered type according to the given type and
   * parameters.
   *
   * @param <T> Interface type
   * @param <U> Implementation type
   * @param intf Interface class
   * @param params Object parameters
   * @return Object of the given type
   */
  <T, U extends T> U create(Class<T> intf, Object... params);

  /**
   * Returns the registered plugin for the given plugin interface.
   *
   * @param <U> plugin implementation
   * @param <T> Plugin interface
   * @param pluginKey the plugin interface
   * @return the associated plugin
   */
  <T extends IPluginValue, U extends T> IPlugin<U> getPlugin(Class<T> pluginKey);

  /**
   * Returns the registered extended plugin for the given plugin interface.
   *
   * @param <U> plugin implementation
   * @param <T> Plugin interface
   * @param pluginKey the plugin interface
   * @return the associated plugin
   */
  <T extends IExtendedPluginValue, U extends T> IExtendedPlugin<U> getExtendedPlugin(
      Class<T> pluginKey);

  /**
   * Returns the type factory associated to the given interface.
   *
   * @param <T> Interface type
   * @param <U> Implementation type
   * @param intf Interface class
   * @return Type factory
   */
  <T, U extends T> IFactory<U> getTypeFactory(Class<T> intf);

  /**
   * Returns the interface associated to the given type.
   *
   * @param type Runtime type
   * @return Associated interface
   */
  Class<?> getTypeInterface(Class<?> type);

  /**
   * Sets the implemented type of a given interface.
   *
   * @param <T> Interface type
   * @param <U> Implementation type
   * @param intf Interface
   * @param type Implementation type
   */
  <T, U extends T> void setType(Class<T> intf, Class<U> type);

}
