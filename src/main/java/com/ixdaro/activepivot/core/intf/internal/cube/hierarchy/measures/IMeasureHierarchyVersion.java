package com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureHierarchy;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IHierarchyVersion;

/**
 * Version of a {@link IMeasureHierarchy}.
 *
 */
public interface IMeasureHierarchyVersion extends IHierarchyVersion, IMeasureHierarchy {

}
