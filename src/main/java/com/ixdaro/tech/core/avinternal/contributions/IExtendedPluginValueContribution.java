package com.ixdaro.tech.core.avinternal.contributions;

/**
 * Base contribution for a new parameterized types bean.
 *
 */
public interface IExtendedPluginValueContribution
		extends IContribution {

	/**
	 * Returns the key of this extended plugin value contribution.
	 *
	 * @return the key
	 */
	String getKey();

	/**
	 * Set the key associated to this plugin value contribution.
	 *
	 * @param key
	 *            the key
	 */
	void setKey(String key);

}
