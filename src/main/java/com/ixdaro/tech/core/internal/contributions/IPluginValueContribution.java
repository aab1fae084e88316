package com.ixdaro.tech.core.internal.contributions;

/**
 * {@link IPluginValueContribution} contributes to the extension of a {@link IPlugin}.
 *
 * @see IPlugin
 */
public interface IPluginValueContribution extends IContribution {}
