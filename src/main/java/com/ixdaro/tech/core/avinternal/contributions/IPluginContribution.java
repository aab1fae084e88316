package com.ixdaro.tech.core.avinternal.contributions;

/**
 * This interface is the base one for plugin contribution.
 */
public interface IPluginContribution
	extends IContribution {
}
