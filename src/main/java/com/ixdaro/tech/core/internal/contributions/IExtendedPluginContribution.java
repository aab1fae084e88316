package com.ixdaro.tech.core.internal.contributions;

/**
 * {@link IExtendedPluginContribution} contributes to the extension of a {@link IExtendedPlugin}.
 *
 * @see IPlugin
 * @see IExtendedPlugin
 * @see IExtendedPluginValue
 */
public interface IExtendedPluginContribution extends IPluginContribution {
}
