package com.ixdaro.activepivot.core.intf.internal.cube.hierarchy;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.tech.mvcc.api.IVersion;
import com.ixdaro.tech.mvcc.internal.structure.IVersionTreeRewriting;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

/**
 * A version of a {@link IMultiVersionHierarchy}.
 *
 */
public interface IHierarchyVersion
		extends IHierarchy, IVersion, IVersionTreeRewriting, IInternalMemoryMonitored {
}
