package com.ixdaro.activepivot.core.intf.api.description;

/** Definition of a plugin and its configuration. */
public interface IPluginDefinition extends IPropertiesDefinition {

  /** The key pointing to the plugin identifier. */
  String ID = "id";

  /**
   * Sets the key of the plugin.
   *
   * @param key key of the plugin
   */
  void setPluginKey(String key);

  /**
   * Returns the key of the plugin.
   *
   * @return key of the plugin
   */
  String getPluginKey();
}
