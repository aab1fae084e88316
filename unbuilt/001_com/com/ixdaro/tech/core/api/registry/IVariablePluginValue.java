package com.ixdaro.tech.core.api.registry;

import org.jspecify.annotations.Nullable;

/**
 * Interface of a {@link IPluginValue} available for plugins which accept variables keys.
 * <br>
 * The string representation of this plugin value obtained via {@link IPluginValue#key()} is the fixed part
 * of such a key, and {@link #parseKey(String)} resolves its variable part.
 *
 */
public interface IVariablePluginValue extends IPluginValue {

  /**
   * Returns a {@link IPluginValue} associated to the given {@code variableKey}.
   *
   * @param variableKey the key to resolve.
   * @return the IPluginValue, or {@code null} if the variable part is not resolvable
   */
  @Nullable IVariablePluginValue parseKey(final String variableKey);

}
