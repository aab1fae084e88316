package com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.axis;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;

/**
 * A procedure to merge {@link IHierarchy}.
 *
 */
public interface IMergeProcedure<T extends IParentAxisMember> {

	/**
	 * @param addedHierarchy   the hierarchy to add
	 * @param removedHierarchy the hierarchy to remove
	 * @param parent           parent member
	 * @param member           the member to merge
	 */
	void merge(
			IHierarchy addedHierarchy,
			IHierarchy removedHierarchy,
			IParentAxisMember parent,
			T member);
}
