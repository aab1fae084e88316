package com.ixdaro.activepivot.core.impl.private_.cube.dimension.impl;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IDimension;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IDimensionInfo;

import java.util.List;
import java.util.Properties;

/**
 * {@link IDimension} common behavior.
 *
 */
public abstract class ADimension<H extends IHierarchy> implements IDimension<H> {

	/**
	 * Fixed serial version so serialized dimensions stay compatible while this class is unchanged.
	 */
	private static final long serialVersionUID = 6877077037494745835L;

	/**
	 * Hierarchies of this dimension.
	 */
	private final List<H> hierarchies;

	/**
	 * Dimension output info.
	 */
	protected IDimensionInfo dimensionInfo;

	/**
	 * Default hierarchy index.
	 * <p>
	 * Must be positive and less than the number of hierarchy.
	 */
	protected int defaultHierarchyIndex;

	/**
	 * Default constructor.
	 *
	 * @param hierarchies List of hierarchies to contain.
	 * @param dimensionInfo Dimension output infos.
	 * @param defaultHierarchyIndex default hierarchy.
	 */
	protected ADimension(final List<H> hierarchies, final IDimensionInfo dimensionInfo, final int defaultHierarchyIndex) {
		// The list is kept as given, not copied, and getHierarchies returns that same list.
		this.hierarchies = hierarchies;
		this.dimensionInfo = dimensionInfo;
		this.defaultHierarchyIndex = defaultHierarchyIndex;
	}

	@Override
	public IDimensionInfo getDimensionInfo() {
		return this.dimensionInfo;
	}

	@Override
	public List<H> getHierarchies() {
		return hierarchies;
	}

	@Override
	public H getDefaultHierarchy() {
		// The index is not checked when set, so an out-of-range value only fails here with
		// IndexOutOfBoundsException.
		return hierarchies.get(defaultHierarchyIndex);
	}

	@Override
	public String getName() {
		return this.dimensionInfo.getName();
	}

	@Override
	public int getOrdinal() {
		return this.dimensionInfo.getOrdinal();
	}

	@Override
	public Properties getProperties() {
		return this.dimensionInfo.getProperties();
	}

	@Override
	public String toString() {
		// Only the dimension name is printed, leaving out hierarchies and properties.
		return getClass().getSimpleName() + " [name=" + dimensionInfo.getName() + "]";
	}

}
