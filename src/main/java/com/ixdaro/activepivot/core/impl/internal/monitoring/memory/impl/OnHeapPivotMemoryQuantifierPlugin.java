/*
 * Collects the on-heap memory quantifiers for the pivot's hierarchy member classes into one
 * plugin, whose constructor hands each quantifier to the inherited add method.
 */
package com.ixdaro.activepivot.core.impl.internal.monitoring.memory.impl;

import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl.DistributedHierarchyMemberMemoryQuantifier;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl.HierarchyMemberMemoryQuantifier;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl.MeasureHierarchyMemberMemoryQuantifier;
import com.ixdaro.tech.core.internal.registry.impl.Plugin;
import com.ixdaro.tech.observability.internal.memory.IOnHeapMemoryQuantifier;

/**
 * Default {@link IOnHeapMemoryQuantifier} plugin for AP classes.
 */
public class OnHeapPivotMemoryQuantifierPlugin extends Plugin<IOnHeapMemoryQuantifier<?>> {

  /** Default constructor. */
  public OnHeapPivotMemoryQuantifierPlugin() {
    // Each plugin instance creates its own quantifier objects and adds them in this order, so
    // supporting another class needs another add call here.
    add(new HierarchyMemberMemoryQuantifier());
    add(new DistributedHierarchyMemberMemoryQuantifier());
    add(new MeasureHierarchyMemberMemoryQuantifier());
  }
}
