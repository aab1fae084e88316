package com.ixdaro.activepivot.core.intf.internal.copper.pivot.hierarchy;

import com.ixdaro.activepivot.core.intf.api.copper.CopperHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;

import java.util.Comparator;

/** Internal view of a {@link CopperHierarchy}. */
public interface IInternalCopperHierarchy extends CopperHierarchy {

	/** Orders hierarchies by dimension name, then by hierarchy name. */
	Comparator<IInternalCopperHierarchy> COMPARATOR = Comparator
		.comparing(IInternalCopperHierarchy::getDimensionName)
		.thenComparing(IInternalCopperHierarchy::getHierarchyName);

	/**
	 * Gets the dimension name.
	 *
	 * @return the dimension name
	 */
	String getDimensionName();

	/**
	 * Gets the hierarchy name.
	 *
	 * @return the hierarchy name
	 */
	String getHierarchyName();

	/**
	 * Gets the identifier.
	 *
	 * @return the identifier
	 */
	HierarchyIdentifier getIdentifier();

	/**
	 * Narrows the return type so callers get the internal level view without a cast.
	 */
	@Override
	IInternalCopperLevel level(String levelName);
}
