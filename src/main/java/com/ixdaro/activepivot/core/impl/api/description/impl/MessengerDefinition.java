package com.ixdaro.activepivot.core.impl.api.description.impl;

import com.ixdaro.activepivot.core.intf.api.description.DescriptionException;
import com.ixdaro.activepivot.core.intf.api.description.IMessengerDefinition;
import com.ixdaro.tech.core.internal.util.PropertiesUtil;

import java.util.Properties;

import lombok.Data;

/**
 * Implementation of {@link IMessengerDefinition}.
 */
@Data
public final class MessengerDefinition implements IMessengerDefinition {
	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Plugin ID. */
	private String pluginKey;

	/** Protocol path . **/
	private String protocolPath;

	/** Properties. */
	private Properties properties;

	/**
	 * Init empty {@link MessengerDefinition}
	 */
	public MessengerDefinition() {
		// The no-argument constructor defaults the plugin key to "NETTY", with no protocol path
		// and no properties.
		this("NETTY");
	}

	/**
	 * Constructor with the given plugin key.
	 *
	 * @param pluginKey The plugin key
	 */
	public MessengerDefinition(final String pluginKey) {
		// The cast to Properties picks the (String, Properties) overload, since a bare null would
		// match two constructors.
		this(pluginKey, (Properties) null);
	}

	/**
	 * Constructor with the given plugin key and protocol path.
	 *
	 * @param pluginKey The plugin key
	 * @param protocolPath The protocol path
	 */
	public MessengerDefinition(final String pluginKey, final String protocolPath) {
		this(pluginKey, protocolPath, null);
	}

	/**
	 * Constructor with the given plugin key and properties.
	 *
	 * @param pluginKey The plugin key
	 * @param properties The properties of the messenger
	 */
	public MessengerDefinition(final String pluginKey, final Properties properties) {
		this(pluginKey, null, properties);
	}

	/**
	 * Constructor with the given plugin key, protocol path and properties.
	 *
	 * @param pluginKey The plugin key
	 * @param protocolPath The protocol path
	 * @param properties The properties of the messenger
	 */
	public MessengerDefinition(final String pluginKey, final String protocolPath, final Properties properties) {
		this.pluginKey = pluginKey;
		this.protocolPath = protocolPath;
		this.properties = properties;
	}

	@Override
	public void setPluginKey(final String pluginKey) {
		this.pluginKey = pluginKey;
	}

	/** @return the pluginKey */
	@Override
	public String getPluginKey() {
		return this.pluginKey;
	}

	/**
	 * Returns this so calls can be chained, unlike the other setters.
	 */
	@Override
	public MessengerDefinition setProperties(final Properties properties) {
		this.properties = properties;
		return this;
	}

	@Override
	public Properties getProperties() {
		return this.properties;
	}

	/** @return the protocolPath */
	@Override
	public String getProtocolPath() {
		return protocolPath;
	}

	/**
	 * @param protocolPath the protocolPath to set
	 */
	@Override
	public void setProtocolPath(final String protocolPath) {
		this.protocolPath = protocolPath;
	}

	/**
	 * Only parameters[0] is read, as the pivot id for the message; an empty array throws
	 * ArrayIndexOutOfBoundsException before the plugin key is checked.
	 */
	@Override
	public void validate(final Object... parameters) throws DescriptionException {
		// Pivot id
		final String pivotId = (String) parameters[0];

		// Plug-in key
		if (this.pluginKey == null) {
			throw new DescriptionException("Invalid messenger with id " + pivotId + ": 'pluginKey' must not be null.");
		}
	}

	@Override
	public IMessengerDefinition clone() {
		// Starts from the default constructor, so each field must be overwritten below or it keeps
		// the "NETTY" default.
		final MessengerDefinition clone = new MessengerDefinition();
		clone.pluginKey = this.pluginKey;
		clone.protocolPath = this.protocolPath;
		// The properties are cloned through PropertiesUtil, so a clone does not share the
		// Properties instance.
		clone.properties = PropertiesUtil.clone(this.properties);
		return clone;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [pluginKey=" + pluginKey + ", protocolPath=" + protocolPath + ", properties=" + properties + "]";
	}
}
