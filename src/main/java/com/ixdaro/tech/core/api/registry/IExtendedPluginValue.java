package com.ixdaro.tech.core.api.registry;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Common interface of extended-plugin values.
 *
 */
public interface IExtendedPluginValue {

  /**
   * A key identifying this {@code IExtendedPluginValue} within an
   * {@link IExtendedPlugin} instance.
   */
  @JsonIgnore
  String getType();

}
