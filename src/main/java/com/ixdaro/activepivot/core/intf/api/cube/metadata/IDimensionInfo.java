package com.ixdaro.activepivot.core.intf.api.cube.metadata;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IDimension;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IOlapElement;

import java.io.Serializable;
import java.util.Set;

/**
 * Information about a dimension.
 *
 */
public interface IDimensionInfo extends IOlapElement, Serializable {

	/**
	 * Gets the dimension position among all cube dimensions.
	 *
	 * @return Ordinal
	 */
	public int getOrdinal();

	/**
	 * Returns the identifier of this dimension element.
	 *
	 * @return this dimension identifier
	 */
	DimensionIdentifier getIdentifier();

	/**
	 * Returns the names of the groups this dimension belongs to.
	 *
	 * @return the group names
	 */
	Set<String> getGroups();

	/**
	 * Gets the dimension type.
	 *
	 * @return The dimension type.
	 */
	IDimension.DimensionType getDimensionType();

	/**
	 * Gets the default visibility of the dimension.
	 *
	 * @return <code>true</code> if the dimension is default visible, <code>false</code> if it is default hidden.
	 */
	boolean getDefaultVisibility();
}
