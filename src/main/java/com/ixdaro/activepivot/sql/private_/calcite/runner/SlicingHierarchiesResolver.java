/*
 * Record that streams, for one pivot and a chosen version of it, the visible hierarchies that are
 * slicing; the level-values runner uses this stream to pick which unfiltered hierarchies its
 * member-list post-processor must expand.
 */
package com.ixdaro.activepivot.sql.private_.calcite.runner;

import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.sql.internal.pivot.PivotUtils;

import java.util.stream.Stream;

/** Resolves slicing hierarchies on an {@link IActivePivotVersion}. */
public record SlicingHierarchiesResolver(IMultiVersionActivePivot pivot, IActivePivotVersion pivotVersion) {

  Stream<IHierarchyInfo> visibleSlicingHierarchies() {
    // Visibility is read from the multi-version pivot, but the slicing flag comes from the
    // hierarchy found in pivotVersion for each info.
    return PivotUtils.getVisibleHierarchiesAsStream(this.pivot)
      .map(IHierarchy::getHierarchyInfo)
      .filter(
        h -> HierarchiesUtil.isSlicing(HierarchiesUtil.getHierarchy(this.pivotVersion, h)));
  }
}
