package com.ixdaro.tech.core.avinternal.contributions;

/**
 * Base contribution for a new plugin bean.
 *
 */
public interface IPluginValueContribution
	extends IContribution {
}
