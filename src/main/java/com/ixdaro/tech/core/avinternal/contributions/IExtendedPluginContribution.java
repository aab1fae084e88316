package com.ixdaro.tech.core.avinternal.contributions;

/**
 * This interface is the one used for the parameterized plugin bean.
 */
public interface IExtendedPluginContribution
	extends IPluginContribution {
}
