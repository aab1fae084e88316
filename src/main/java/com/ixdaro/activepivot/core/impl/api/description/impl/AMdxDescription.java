package com.ixdaro.activepivot.core.impl.api.description.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Base of the descriptions of MDX elements (calculated members, named sets), which keep all
 * their settings as string properties.
 */
public abstract class AMdxDescription implements Serializable, Cloneable {

	private static final long serialVersionUID = 60100L;

	/** The settings of the element, by property name. */
	protected Map<String, String> properties;

	protected AMdxDescription() {
		this.properties = new HashMap<>();
	}

	/**
	 * @param properties the settings of the element, copied
	 */
	protected AMdxDescription(final Map<String, String> properties) {
		// The map is copied so later changes to the caller's map do not reach this description.
		// Null gives an empty map.
		this.properties = properties == null ? new HashMap<>() : new HashMap<>(properties);
	}

	/**
	 * Sets a property, or removes it for a null value.
	 *
	 * @param name name of the property
	 * @param value the value, may be null
	 */
	public void setProperty(final String name, final String value) {
		// Null removes the key, so the map never maps a name to null and absent and null stay
		// equal.
		if (value == null) {
			this.properties.remove(name);
		} else {
			this.properties.put(name, value);
		}
	}

	@Override
	public AMdxDescription clone() {
		try {
			final AMdxDescription clone = (AMdxDescription) super.clone();
			// A fresh map lets the clone take setProperty calls without touching the original.
			// Keys and values are strings, so sharing them is enough.
			clone.properties = new HashMap<>(this.properties);
			return clone;
		} catch (final CloneNotSupportedException e) {
			throw new IxdaRoRuntimeException("Cannot clone " + this, e);
		}
	}

	@Override
	public boolean equals(final Object o) {
		return this == o
				|| (o != null && getClass() == o.getClass() && Objects.equals(this.properties, ((AMdxDescription) o).properties));
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(this.properties);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " " + this.properties;
	}
}
