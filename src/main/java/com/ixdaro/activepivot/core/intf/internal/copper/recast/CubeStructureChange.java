/*
 * Bundles multi-version hierarchies, a hierarchical mapping, a pivot selection session, a context
 * and a partitioning manager into one holder whose fields are all final and set once at
 * construction.
 */
package com.ixdaro.activepivot.core.intf.internal.copper.recast;

import com.ixdaro.activepivot.core.intf.api.location.IHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.internal.context.IActivePivotContext;
import com.ixdaro.activepivot.core.intf.internal.contribution.IPivotSelectionSession;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IMultiVersionHierarchy;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IPartitioningManager;

import java.util.List;

import lombok.Data;

/**
 * Lombok generates getters, equals, hashCode, toString and a constructor taking the five final
 * fields in declaration order, so reordering fields reorders its parameters.
 */
@Data
public class CubeStructureChange {
    protected final List<IMultiVersionHierarchy> hierarchies;
    protected final IHierarchicalMapping hierarchicalMapping;
    protected final IPivotSelectionSession selectionSession;
    protected final IActivePivotContext context;
    private final IPartitioningManager partitioningManager;
}
