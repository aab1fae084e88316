package com.ixdaro.activepivot.core.intf.api.description;

import jakarta.annotation.Nullable;

import java.util.Properties;

/** Definition of a configurable element and its configuration. */
public interface IPropertiesDefinition extends IDescription {

  /**
   * Sets the properties of the plugin.
   *
   * @param properties Properties of the plugin Definition.
   * @return {@code this} for chaining call.
   */
  IPropertiesDefinition setProperties(Properties properties);

  /**
   * Returns the properties of the plugin.
   *
   * @return Properties
   */
  @Nullable
  Properties getProperties();
}
