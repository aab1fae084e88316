package com.ixdaro.tech.core.api.registry;

/**
 * Plugin value that can be created with different keys
 */
public interface IVariablePluginValue extends IPluginValue {

  /**
   * From a key, create a new plugin value
   * @param key The key containing options for initialization.
   * @return The created plugin value
   */
  IVariablePluginValue parseKey(String key);

}
