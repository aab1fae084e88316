package com.ixdaro.tech.core.internal.contributions.impl;

import com.ixdaro.tech.core.internal.contributions.IExtendedPluginContribution;

/**
 * Represents an Extended Plugin Contribution.
 */
public class ExtendedPluginContribution extends PluginContribution implements IExtendedPluginContribution {
	/**
	 * Same serial version as the other contributions.
	 */
	private static final long serialVersionUID = 60200L;

	/** Plugin name */
	protected String pluginName;

	/** Default Constructor */
	public ExtendedPluginContribution() {
		super();
	}

	/**
	 * Constructor
	 * 
	 * @param intf The contract
	 * @param impl The implementation
	 * @param description The description
	 */
	public ExtendedPluginContribution(final Class<?> intf, final Class<?> impl, final String description) {
		super(intf, impl, description);
	}

	@Override
	public ExtendedPluginContribution clone() {
		// The base clone already copies pluginName, since field copying is shallow.
		return (ExtendedPluginContribution) super.clone();
	}

	@Override
	public String toString() {
		// Only interface and implementation are shown; description and pluginName are left out.
		return "Ext. Plugin Contribution [" + intf + ", " + impl + "]";
	}

}
