package com.ixdaro.activepivot.core.intf.internal.structure;

import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IHierarchyVersion;
import com.ixdaro.tech.mvcc.internal.structure.IVersionTreeRewriting;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

/** Interface to avoid the usage of {@link Object} when handling {@link IHierarchyVersion} */
public interface IInternalHierarchyVersion
    extends IHierarchyVersion, IInternalMemoryMonitored, IVersionTreeRewriting {
}
