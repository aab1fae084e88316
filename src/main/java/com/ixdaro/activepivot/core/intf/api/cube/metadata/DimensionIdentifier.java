package com.ixdaro.activepivot.core.intf.api.cube.metadata;

import java.io.Serializable;

import lombok.NonNull;
import lombok.Value;

/**
 * Identifier for a dimension.
 *
 */
@Value
public class DimensionIdentifier implements Serializable {

	/** The class version id. */
	private static final long serialVersionUID = 60100L;

	/** Name of the dimension. */
	@NonNull
	String name;

	/**
	 * Gets the identifier of a hierarchy that belongs to this dimension.
	 *
	 * @param hierarchyName Name of the hierarchy
	 *
	 * @return Hierarchy identifier
	 */
	public HierarchyIdentifier hierarchy(final String hierarchyName) {
		// The new identifier refers to this dimension and the given hierarchy name.
		return new HierarchyIdentifier(this, hierarchyName);
	}

	@Override
	public String toString() {
		return "Dimension[" + this.name + "]";
	}
}
