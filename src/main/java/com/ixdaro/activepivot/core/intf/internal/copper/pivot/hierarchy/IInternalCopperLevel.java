package com.ixdaro.activepivot.core.intf.internal.copper.pivot.hierarchy;

import com.ixdaro.activepivot.core.intf.api.copper.CopperLevel;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;

/**
 * Similar to {@link CopperLevel}, but allows to expose some methods in a non-API form.
 */
public interface IInternalCopperLevel extends CopperLevel {

	/**
	 * The dimension name of this element.
	 *
	 * @return the dimension name of this element, may be null
	 */
	String getDimensionName();

	/**
	 * The hierarchy name of this element.
	 *
	 * @return the hierarchy name of this element, may be null
	 */
	String getHierarchyName();

	/**
	 * The level name of this element.
	 *
	 * @return the level name of this element, may be null
	 */
	String getLevelName();

	/**
	 * Returns whether this object is fully defined, i.e. its dimension, hierarchy
	 * and level names are all set.
	 *
	 * @return true if the object is entirely defined
	 */
	default boolean isFullyDefined() {
		// Each name may be null on its own, so a level is only usable as fully defined when all
		// three are set.
		return getDimensionName() != null && getHierarchyName() != null && getLevelName() != null;
	}

	/**
	 * Not a default method; every implementation must supply it, even one whose names are not all
	 * set.
	 */
	LevelIdentifier getIdentifier();

}
