package com.ixdaro.tech.core.internal.contributions;

/**
 * {@link IExtendedPluginValueContribution} contributes to the extension of a {@link IExtendedPlugin}.
 *
 * @see IExtendedPlugin
 * @see IExtendedPluginValue
 */
public interface IExtendedPluginValueContribution extends IContribution {

  /**
   * Returns the key used to extend the associated {@link IExtendedPlugin}.
   *
   * @return The key used to extend the associated {@link IExtendedPlugin}.
   */
  String getKey();

  /**
   * Set the key used to extend the associated {@link IExtendedPlugin}.
   */
  void setKey(String key);

}
