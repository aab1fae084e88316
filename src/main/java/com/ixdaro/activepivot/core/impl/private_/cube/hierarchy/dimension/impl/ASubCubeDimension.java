/*
 * Wraps an existing dimension together with the context of a SubCube query. Its identity methods
 * (dimension info, ordinal, name, properties) read straight through to the wrapped dimension.
 * Subclasses supply their own hierarchy list, built from the wrapped dimension's hierarchies and
 * bound to the stored context.
 */
package com.ixdaro.activepivot.core.impl.private_.cube.hierarchy.dimension.impl;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IDimension;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IDimensionInfo;
import com.ixdaro.activepivot.core.intf.internal.context.subcube.ISubCubeDimension;

import java.util.Properties;

/**
 * Abstract SubCube dimension. Pass-through implementations of {@link IDimension} methods.
 */
public abstract class ASubCubeDimension<H extends IHierarchy> implements ISubCubeDimension<H> {

	private static final long serialVersionUID = -742976872437899971L;

	/** Underlying dimension */
	protected final IDimension<? extends H> element;

	/** Context */
	protected final IContext context;

	/**
	 * Creates a subcube dimension.
	 *
	 * @param context Context values of the SubCube query
	 * @param dim Underlying dimension
	 */
	protected ASubCubeDimension(final IContext context, final IDimension<? extends H> dim) {
		this.element = dim;
		// Both fields are set before a subclass constructor body runs, so subclasses can read
		// this.context while wrapping hierarchies.
		this.context = context;
	}

	@Override
	public IDimensionInfo getDimensionInfo() {
		return this.element.getDimensionInfo();
	}

	@Override
	public int getOrdinal() {
		return this.element.getOrdinal();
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
	public IDimension<? extends H> getBaseDimension() {
		// Returns the wrapped dimension object itself.
		return this.element;
	}

	@Override
	public String toString() {
		// For example, a measure subclass wrapping dimension D prints "SubCubeMeasureDimension ("
		// followed by D's own toString and ")".
		return this.getClass().getSimpleName() + " (" + this.element + ")";
	}
}
