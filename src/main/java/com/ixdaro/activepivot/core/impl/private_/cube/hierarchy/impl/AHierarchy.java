package com.ixdaro.activepivot.core.impl.private_.cube.hierarchy.impl;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

/**
 * Abstract implementation for the {@link IHierarchy} interface.
 * <p>
 * This class is design to be extended, not designed for type testing or reuse.
 */
public abstract class AHierarchy implements IHierarchy {

	/** Serialization version */
	private static final long serialVersionUID = 6877077037494745835L;

	/** The hierarchy definition */
	protected final IHierarchyInfo hierarchyInfo;

	/** Constructor. */
	protected AHierarchy(IHierarchyInfo hierarchyInfo) {
		// The field is assigned before the null check, so a null info still fails construction
		// with the exception below rather than leaving a half-built hierarchy in use.
		this.hierarchyInfo = hierarchyInfo;

		// Check construction arguments
		if (hierarchyInfo == null) {
			throw new IxdaRoRuntimeException("The hierarchy info is null: unable to create the hierarchy");
		}
	}

	/**
	 * Returns the index of this hierarchy among all hierarchies of the same dimension.
	 *
	 * @return the index of this hierarchy among all hierarchies of the same dimension
	 */
	@Override
	public int getOrdinal() {
		// Reads through getHierarchyInfo() rather than the field, so a subclass overriding that
		// getter also changes the ordinal, name and toString.
		return getHierarchyInfo().getOrdinal();
	}

	@Override
	public String getName() {
		return getHierarchyInfo().getName();
	}

	@Override
	public IHierarchyInfo getHierarchyInfo() {
		return hierarchyInfo;
	}

	@Override
	public String toString() {
		return getName();
	}

}
