package com.ixdaro.activepivot.core.impl.private_.cube.provider.impl;

import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;
import com.ixdaro.tech.bitmap.internal.impl.QfsBitmap;
import com.ixdaro.tech.core.internal.trove.impl.QIntObjectMap;

import gnu.trove.map.TIntObjectMap;

import java.util.List;

/**
 * A {@link RangeLocationPlan} using a {@link PrimitiveRangeLocationPlanBitmapIndex}, which also
 * tracks the locations without coordinates on slicing analysis hierarchies.
 */
public final class PrimitiveRangeLocationPlan extends RangeLocationPlan {

  /**
   * Constructor.
   *
   * @param mapping The mapping of the provider that queries this plan.
   * @param limit The limit passed to the underlying {@link RangeLocationPlan}.
   */
  public PrimitiveRangeLocationPlan(
      final IInternalHierarchicalMapping mapping, final int limit) {
    super(new PrimitiveRangeLocationPlanBitmapIndex(mapping), limit);
  }

  /**
   * Implementation of {@link RangeLocationPlanBitmapIndex} that also filters on the slicing analysis
   * hierarchies a location has no coordinate on.
   *
   * @see RangeLocationPlanBitmapIndex
   */
  static final class PrimitiveRangeLocationPlanBitmapIndex extends RangeLocationPlanBitmapIndex {

    /**
     * For each slicing analysis hierarchy (keyed by its index without the measure hierarchy), the
     * bitmap of the appended locations that have no coordinate on it.
     */
    private final TIntObjectMap<QfsBitmap> slicingAnalysisHierarchiesNoCoordsBitmap =
        new QIntObjectMap<>(-1);

    /**
     * Only non-measure hierarchies with no all member whose first level is an analysis level get a
     * bitmap. The key is hIdx - 1 so it matches location hierarchy indices, which exclude the
     * measure hierarchy.
     */
    public PrimitiveRangeLocationPlanBitmapIndex(final IInternalHierarchicalMapping mapping) {
      super(mapping.getCoordinateCount());
      for (final IHierarchyInfo hier : mapping.getHierarchies()) {
        if (HierarchiesUtil.isMeasureHierarchy(hier)) {
          continue;
        }
        final int hIdx = mapping.getHierarchyOrdinal(hier);
        if (!mapping.hierarchyHasAll(hIdx)) {
          ILevelInfo firstLvl = mapping.getLevels(hIdx).get(0);
          if (firstLvl.getClassificationType().isAnalysis()) {
            slicingAnalysisHierarchiesNoCoordsBitmap.putIfAbsent(hIdx - 1, createBitmap());
          }
        }
      }
    }

    @Override
    public int append(IScopeLocation scope) {
      // This is skipped entirely when no hierarchy qualifies.
      if (!this.slicingAnalysisHierarchiesNoCoordsBitmap.isEmpty()) {
        ILocation cleansedScope = scope.getCleansedLocation();
        this.slicingAnalysisHierarchiesNoCoordsBitmap.forEachEntry(
            (h, noCoordsBitmap) -> {
              // A depth of 0 means the cleansed scope has no coordinate on that hierarchy.
              if (cleansedScope.getLevelDepth(h) == 0) {
                // The bit uses this.size, read before super.append is called, so it marks the
                // position of the location being appended. Moving it after the call would shift
                // the bit.
                noCoordsBitmap.set(this.size);
              }
              return true;
            });
      }
      return super.append(scope);
    }

    @Override
    protected void populateFiltersForLocation(
        final IScopeLocation scope, final List<Candidate> filters) {
      if (!this.slicingAnalysisHierarchiesNoCoordsBitmap.isEmpty()) {
        ILocation cleansedScope = scope.getCleansedLocation();
        this.slicingAnalysisHierarchiesNoCoordsBitmap.forEachEntry(
            (h, noCoordsBitmap) -> {
              if (cleansedScope.getLevelDepth(h) == 0) {
                // A scope with no coordinate on such a hierarchy only matches appended locations
                // that also had none there.
                andCoordinateFilter(noCoordsBitmap, filters, filters.size(), false);
              }
              return true;
            });
      }
      // The no-coordinate filters are placed before the inherited coordinate filters.
      super.populateFiltersForLocation(scope, filters);
    }
  }
}
