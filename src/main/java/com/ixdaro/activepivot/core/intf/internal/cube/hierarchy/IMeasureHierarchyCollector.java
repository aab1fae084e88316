package com.ixdaro.activepivot.core.intf.internal.cube.hierarchy;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureHierarchy;

/**
 * Special Measure version of a {@link IHierarchyCollector}.
 *
 */
public interface IMeasureHierarchyCollector extends IHierarchyCollector, IMeasureHierarchy {

}
