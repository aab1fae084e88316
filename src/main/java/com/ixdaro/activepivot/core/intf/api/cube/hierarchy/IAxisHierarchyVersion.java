package com.ixdaro.activepivot.core.intf.api.cube.hierarchy;

import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IHierarchyVersion;
import com.ixdaro.tech.core.api.annotations.InternalApi;

/**
 * @deprecated since 6.1.7, use {@link IAxisHierarchy} directly.
 */
@Deprecated(since = "6.1.7", forRemoval = true)
@InternalApi(since = "6.1.7")
public interface IAxisHierarchyVersion extends
    IHierarchyVersion,
    IAxisHierarchy {}
