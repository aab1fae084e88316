/*
 * Declares one committed version of a dimension. It is at once an MVCC version, a dimension typed
 * by its hierarchy versions, and a participant in version tree rewriting.
 */
package com.ixdaro.activepivot.core.intf.internal.cube.dimension;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IDimension;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IHierarchyVersion;
import com.ixdaro.tech.mvcc.api.IVersion;
import com.ixdaro.tech.mvcc.internal.structure.IVersionTreeRewriting;

public interface IDimensionVersion<H extends IHierarchyVersion>
		extends IVersion, IDimension<H>, IVersionTreeRewriting {

	/**
	 * Looks up a hierarchy of type H in this version by its identifier.
	 */
	H getHierarchy(HierarchyIdentifier hierarchyId);
}
