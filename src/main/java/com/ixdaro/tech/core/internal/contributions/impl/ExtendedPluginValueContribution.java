package com.ixdaro.tech.core.internal.contributions.impl;

import com.ixdaro.tech.core.internal.contributions.IExtendedPluginValueContribution;

/** Default Extended Plugin value contribution implementation. */
public class ExtendedPluginValueContribution extends Contribution implements IExtendedPluginValueContribution {
	private static final long serialVersionUID = 60200L;

	/** Key of the extended plugin value */
	protected String key;

	/** Default Constructor */
	public ExtendedPluginValueContribution() {
		super();
	}

	/**
	 * Constructor
	 * 
	 * @param intf The contract
	 * @param impl The implementation
	 * @param description The description
	 * @param key The extended plugin key
	 */
	public ExtendedPluginValueContribution(final Class<?> intf, final Class<?> impl,
			final String description, final String key) {
		super(intf, impl, description);
		// The key may be null if the caller passes null; nothing here checks it.
		this.key = key;
	}

	@Override
	public ExtendedPluginValueContribution clone() {
		return (ExtendedPluginValueContribution) super.clone();
	}

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public void setKey(final String k) {
		key = k;
	}

	@Override
	public String toString() {
		// The interface is not shown, only the key and the implementation.
		return "EPV Contribution [key=" + key + ", " + impl + "]";
	}

}
