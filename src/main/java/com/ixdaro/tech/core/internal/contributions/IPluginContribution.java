package com.ixdaro.tech.core.internal.contributions;

/**
 * {@link IPluginContribution} contributes to the extension of a {@link IPlugin}.
 *
 * @see IPlugin
 * @see IExtendedPlugin
 * @see IExtendedPluginValue
 */
public interface IPluginContribution extends IContribution {}
