package com.ixdaro.activepivot.core.impl.api.description.impl;

import com.ixdaro.activepivot.core.intf.api.description.DescriptionException;
import com.ixdaro.activepivot.core.intf.api.description.IPluginDefinition;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.registry.IExtendedPluginValue;
import com.ixdaro.tech.core.api.registry.IPluginValue;
import com.ixdaro.tech.core.api.registry.Registry;

import java.util.Properties;

/**
 * Implementation of the {@link IPluginDefinition} interface
 */
public class PluginDefinition implements IPluginDefinition, Cloneable {

	/** Serialization version id */
	private static final long serialVersionUID = -322894626915080460L;

	/**
	 * Identifier of the desired plugin. The identifier is associated to a single plugin through the "keys" mechanism
	 * (see {@link com.ixdaro.tech.core.api.registry.IExtendedPluginValue})
	 */
	String pluginKey;

	/**
	 * Properties of the plugin. The associated plugin is in charge to handle the properties.
	 */
	Properties properties;

	/** Public constructor */
	public PluginDefinition() {
		// Nothing
	}

	/**
	 * Public constructor passing only the plugin key
	 *
	 * @param pluginKey for plugin calculation
	 */
	public PluginDefinition(final String pluginKey) {
		this.pluginKey = pluginKey;
	}

	/**
	 * Public constructor
	 *
	 * @param pluginKey  for plugin calculation
	 * @param properties for plugin calculation see {@link IPluginDefinition#getProperties()}
	 */
	public PluginDefinition(final String pluginKey, final Properties properties) {
		this.pluginKey = pluginKey;
		this.properties = properties;
	}

	@Override
	public String getPluginKey() {
		return this.pluginKey;
	}

	@Override
	public void setPluginKey(final String pluginKey) {
		this.pluginKey = pluginKey;
	}

	@Override
	public Properties getProperties() {
		return this.properties;
	}

	@Override
	public PluginDefinition setProperties(final Properties properties) {
		this.properties = properties;
		return this;
	}

	/**
	 * Used only by the XML binding; it returns the same instance, not a copy.
	 */
	private Properties getPropertiesJaxb() {
		return this.properties;
	}

	/**
	 * The binding may call this more than once; properties are merged into the existing set rather
	 * than replacing it, and a null argument is ignored.
	 */
	private void setPropertiesJaxb(final Properties properties) {
		if (this.properties == null) {
			this.properties = properties;
		} else if (properties != null) {
			this.properties.putAll(properties);
		}
	}

	@Override
	public IPluginDefinition clone() {
		try {
			// The shallow Object clone shares the properties, so they are cloned separately to
			// keep the copy independent.
			final PluginDefinition clone = (PluginDefinition) super.clone();
			if (this.properties != null) {
				clone.properties = (Properties) this.properties.clone();
			}
			return clone;
		} catch (final CloneNotSupportedException e) {
			// Unreachable while this class stays Cloneable; the checked exception is wrapped so
			// clone does not declare it.
			throw new IxdaRoRuntimeException("Cannot clone " + this, e);
		}
	}

	@Override
	public String toString() {
		return this.pluginKey;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.pluginKey == null) ? 0 : this.pluginKey.hashCode());
		result = prime * result + ((this.properties == null) ? 0 : this.properties.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final PluginDefinition other = (PluginDefinition) obj;
		if (this.pluginKey == null) {
			if (other.pluginKey != null) {
				return false;
			}
		} else if (!this.pluginKey.equals(other.pluginKey)) {
			return false;
		}
		if (this.properties == null) {
			return other.properties == null;
		} else {
			return this.properties.equals(other.properties);
		}
	}

	/**
	 * The first parameter is the plugin value class against which the existence of the plugin key is checked.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void validate(final Object... parameters) throws DescriptionException {
		// Raises a runtime exception here, not a DescriptionException, so this case goes past
		// callers that only catch DescriptionException.
		if (this.pluginKey == null) {
			throw new IxdaRoRuntimeException("There is no pluginKey defined.");
		}

		// parameters[0] must be a Class, or this throws; the extended-plugin check comes first
		// since that interface is checked before the plain plugin one.
		final Class extClass = (Class) parameters[0];

		// The class to validate the plugin key is an extended plugin
		if (IExtendedPluginValue.class.isAssignableFrom(extClass)) {
			if (!Registry.getExtendedPlugin(extClass).isValid(this.pluginKey)) {
				throw new DescriptionException("The value " + this.pluginKey + " is not a valid extended plugin key for the class " + extClass + ".\n Valid pluginKeys: " + Registry.getExtendedPlugin(extClass).keys());
			}
		} else {
			// The class to validate the plugin key is a plugin
			if (IPluginValue.class.isAssignableFrom(extClass)) {
				if (!Registry.getPlugin(extClass).isValid(this.pluginKey)) {
					throw new DescriptionException("The value " + this.pluginKey + " is not a valid plugin key for the class " + extClass + ".\n Valid pluginKeys: " + Registry.getExtendedPlugin(extClass).keys());
				}
			} else {
				// The class to validate the plugin key is not a plugin
				throw new DescriptionException("The class " + extClass + " is not a plugin value.");
			}
		}
	}

}
