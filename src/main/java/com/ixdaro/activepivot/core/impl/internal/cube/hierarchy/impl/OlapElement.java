package com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.impl;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IOlapElement;

import java.util.Properties;

/**
 * Base of the elements of a cube (members, measures): a name and free properties.
 */
public abstract class OlapElement implements IOlapElement, Cloneable {

	private static final long serialVersionUID = 60100L;

	/** Name of the element. */
	protected final String name;

	/** Properties of the element, may be null. */
	protected Properties properties;

	protected OlapElement(final String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public Properties getProperties() {
		// Returns the stored object itself, possibly null, so changes made by a caller reach this
		// element.
		return this.properties;
	}
}
