package com.ixdaro.activepivot.core.impl.private_.structure.action;

import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.impl.internal.cube.dimension.axis.impl.AxisDimensionBase;
import com.ixdaro.activepivot.core.impl.internal.cube.dimension.axis.impl.MultiVersionAxisDimension;
import com.ixdaro.activepivot.core.impl.internal.cube.dimension.measure.impl.MultiVersionMeasureDimension;
import com.ixdaro.activepivot.core.impl.internal.impl.MultiVersionActivePivot;
import com.ixdaro.activepivot.core.impl.internal.structure.PivotMultiVersionRewriteContext;
import com.ixdaro.activepivot.core.impl.private_.cube.impl.CubeBase;
import com.ixdaro.activepivot.core.impl.private_.transaction.PivotBaseRewriteContext;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.DimensionIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.internal.contribution.IPivotSelectionSession;
import com.ixdaro.activepivot.core.intf.internal.cube.CubeInfo;
import com.ixdaro.activepivot.core.intf.internal.cube.dimension.IMultiVersionDimension;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IMultiVersionHierarchy;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.multi.impl.AggregateProviderCreationContext;
import com.ixdaro.database.internal.schema.StructuralTransactionResult;
import com.ixdaro.tech.mvcc.internal.structure.impl.VersionRewriteContext;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import lombok.RequiredArgsConstructor;

/**
 * Class responsible for extracting the new hierarchies from the multiversion {@link CubeBase}
 * representing the pivot after structural modifications have been applied and then creating the
 * appropriate {@link PivotMultiVersionRewriteContext}, ready to use.
 */
@RequiredArgsConstructor
public class ContextCreator {

  /** The pivot that is being modified */
  private final MultiVersionActivePivot pivot;
  /** The pivot instance description */
  private final IActivePivotInstanceDescription instanceDescription;
  /** The pivot selection session */
  private final IPivotSelectionSession schemaSelectionSession;
  /** The version rewrite context */
  private final VersionRewriteContext versionRewriteContext;
  /** The base rewrite context */
  private final PivotBaseRewriteContext baseRewriteContext;
  /** The database transaction result */
  private final StructuralTransactionResult databaseTransactionResult;

  /**
   * Builds the context after all actions have been applied to the base rewrite context.
   */
  public PivotMultiVersionRewriteContext createRewriteContext() {
    List<IMultiVersionHierarchy> allHierarchies = extractAllNewHierarchies(
      pivot,
      versionRewriteContext
    );
    // Hierarchies are gathered dimension by dimension; sorting by ordinal gives the order that
    // ordinal-based lookups expect, wherever new hierarchies ended up.
    allHierarchies.sort(Comparator.comparingInt(IHierarchy::getOrdinal));
    return new PivotMultiVersionRewriteContext(
      instanceDescription,
      allHierarchies,
      new AggregateProviderCreationContext(
        schemaSelectionSession,
        pivot.getBase().getPartitioningManager()
      ),
      pivot.getBase().getDictionaryProvider(),
      baseRewriteContext,
      versionRewriteContext,
      databaseTransactionResult
    );
  }

  /**
   * Extract the list of the new hierarchies from the multi version {@link CubeBase} representing the
   * pivot after structural modifications have been applied
   *
   * @param pivot pivot that has been updated
   * @param versionRewriteContext the version rewrite context
   * @return the list of all {@link IMultiVersionHierarchy} of the pivot
   */
  public static List<IMultiVersionHierarchy> extractAllNewHierarchies(
    MultiVersionActivePivot pivot,
    VersionRewriteContext versionRewriteContext
  ) {
    List<IMultiVersionHierarchy> hierarchies = new ArrayList<>();
    final CubeBase previousCubeBase = pivot.getBase().getCube().getBase();
    final CubeInfo previousCubeMetadata = previousCubeBase.getMetadata();
    // The rewritten cube base holds the dimensions added during this transaction as well as the
    // existing ones.
    final CubeBase currentCubeBase = versionRewriteContext.getRewrittenBase(previousCubeBase);
    for (IMultiVersionDimension<? extends IMultiVersionHierarchy> dimension : currentCubeBase.getDimensions()) {
      // For the measure dimension only the default hierarchy enters the list, so any other measure
      // hierarchy is left out.
      if (HierarchiesUtil.isMeasureDimension(dimension.getDimensionInfo())) {
        // only the default measure hierarchy is taken for this dimension
        hierarchies.add(((MultiVersionMeasureDimension) dimension).getDefaultHierarchy());
      } else {
        DimensionIdentifier dimensionIdentifier = dimension.getDimensionInfo().getIdentifier();
        // Existing dimensions may have been respawned with new hierarchies, so their rewritten
        // base is read instead of the dimension object held by the cube.
        if (previousCubeMetadata.containsDimension(dimensionIdentifier)) {
          AxisDimensionBase previousDimensionBase = ((MultiVersionAxisDimension) dimension).getBase();
          AxisDimensionBase nextDimensionBase = versionRewriteContext.getRewrittenBase(
            previousDimensionBase
          );
          // if the dimension changes nextDimensionBase != previousDimensionBase
          // else nextDimensionBase == previousDimensionBase
          hierarchies.addAll(nextDimensionBase.getHierarchies());
        } else {
          // new dimension: its hierarchies are taken as they are
          hierarchies.addAll(dimension.getHierarchies());
        }
      }
    }
    return hierarchies;
  }
}
