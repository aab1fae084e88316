package com.ixdaro.activepivot.core.impl.private_.context.subcube.impl;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IOlapElement;

import java.util.Properties;

/**
 * Base of the views of an OLAP element restricted to a sub-cube: the name and properties are
 * those of the underlying element.
 *
 * @param <ElementT> the type of the underlying element
 */
public abstract class ASubCubeElement<ElementT extends IOlapElement> implements IOlapElement {

	/**
	 * Serialized streams record this class's descriptor, so changing this value makes earlier
	 * streams of subclasses fail to deserialize.
	 */
	private static final long serialVersionUID = 60100L;

	/** The underlying element. */
	protected final ElementT element;

	/**
	 * The element is not checked for null; a null one fails only when getName or getProperties is
	 * called.
	 */
	protected ASubCubeElement(final ElementT element) {
		this.element = element;
	}

	@Override
	public String getName() {
		return this.element.getName();
	}

	@Override
	public Properties getProperties() {
		return this.element.getProperties();
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + " (" + this.element + ")";
	}
}
