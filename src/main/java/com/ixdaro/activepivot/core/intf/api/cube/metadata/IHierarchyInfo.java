package com.ixdaro.activepivot.core.intf.api.cube.metadata;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IOlapElement;

import java.io.Serializable;

/**
 * Information about a hierarchy.
 *
 */
public interface IHierarchyInfo extends IOlapElement, Serializable {

	/**
	 * Returns the ordinal of this hierarchy within the cube.
	 *
	 * @return ordinal of this hierarchy within the cube
	 */
	int getOrdinal();

	/**
	 * Returns the parent dimension info.
	 *
	 * @return the parent dimension info
	 */
	IDimensionInfo getDimensionInfo();

	/**
	 * Returns the display folder of this hierarchy.
	 *
	 * @return the display folder
	 */
	String getFolder();

	/**
	 * Returns the default visibility of this hierarchy.
	 *
	 * @return the default hierarchy visibility
	 */
	boolean isVisible();

	/**
	 * Returns whether this hierarchy is virtual or not.
	 *
	 * @return <code>true</code> if this hierarchy is virtual, <code>false</code> otherwise
	 */
	boolean isVirtual();

	/**
	 * Returns the hierarchy identifier.
	 *
	 * @return the hierarchy identifier
	 */
	HierarchyIdentifier getIdentifier();
}
