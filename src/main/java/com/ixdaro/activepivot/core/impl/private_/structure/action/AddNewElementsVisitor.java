/*
 * Applies pivot schema-change actions by registering, in the shared base rewrite context,
 * replacement versions of the affected multi-version bases: the measure hierarchy, an axis
 * dimension, the cube, or the aggregate provider holder. Most visits read the pivot's current cube
 * base, take the metadata of that base's next version from the rewrite context, build a
 * DimensionsFactory from the new description, and hand updateBase a function that spawns the
 * replacement. Cluster definition and hierarchy metadata actions register nothing. Because every
 * visit writes into the same rewrite context, later visits can see the bases registered by earlier
 * ones.
 */
package com.ixdaro.activepivot.core.impl.private_.structure.action;

import com.ixdaro.activepivot.core.impl.internal.cube.dimension.axis.impl.AxisDimensionBase;
import com.ixdaro.activepivot.core.impl.internal.cube.dimension.axis.impl.MultiVersionAxisDimension;
import com.ixdaro.activepivot.core.impl.internal.cube.dimension.measure.impl.MultiVersionMeasureDimension;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.measures.MeasureHierarchy;
import com.ixdaro.activepivot.core.impl.internal.cube.provider.impl.AggregateProviderHolderBase;
import com.ixdaro.activepivot.core.impl.internal.impl.ActivePivotBase;
import com.ixdaro.activepivot.core.impl.internal.impl.MultiVersionActivePivot;
import com.ixdaro.activepivot.core.impl.private_.cube.impl.CubeBase;
import com.ixdaro.activepivot.core.impl.private_.cube.impl.MultiVersionCube;
import com.ixdaro.activepivot.core.impl.private_.impl.DimensionsFactory;
import com.ixdaro.activepivot.core.impl.private_.transaction.PivotBaseRewriteContext;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.DimensionIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAxisDimensionDescription;
import com.ixdaro.activepivot.core.intf.api.description.IHierarchyDescription;
import com.ixdaro.activepivot.core.intf.api.description.IPartialProviderDefinition;
import com.ixdaro.activepivot.core.intf.internal.contribution.IPivotSelectionSession;
import com.ixdaro.activepivot.core.intf.internal.cube.CubeInfo;
import com.ixdaro.activepivot.core.intf.internal.cube.dimension.IMultiVersionDimension;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IMultiVersionHierarchy;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.axis.IMultiVersionAxisHierarchy;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IAddDimensionAction;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IAddHierarchyAction;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IAddPartialProviderAction;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IRemovePartialProviderAction;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdateClusterDefinitionAction;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdateHierarchyMetaDataAction;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdateMeasuresAndProceduresAction;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdatePivotActionVisitor;
import com.ixdaro.tech.mvcc.internal.impl.Epoch;

import java.util.Collection;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

/**
 * Visitor class that creates new hierarchies/dimensions/measures/partial
 * providers in a {@link MultiVersionActivePivot}
 *
 */

@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class AddNewElementsVisitor implements IUpdatePivotActionVisitor {

  /**
   * Pivot whose current bases are read; the visitor registers its changes in baseRewriteContext
   * and never alters this pivot directly.
   */
  private final MultiVersionActivePivot pivotToUpdate;
  private final IPivotSelectionSession pivotSelectionSession;
  private final IActivePivotDescription newDescription;
  /**
   * Shared by all visits; updateBase takes a previous base and a function that spawns a
   * replacement from the base it is given.
   */
  private final PivotBaseRewriteContext baseRewriteContext;

  @Override
  public void visit(IUpdateMeasuresAndProceduresAction action) {
    ActivePivotBase base = pivotToUpdate.getBase();
    MultiVersionCube multiVersionCube = base.getCube();
    CubeBase previousCubeBase = multiVersionCube.getBase();
    // Metadata comes from the next cube base rather than the current one, so the factory sees
    // changes already registered in this rewrite, such as a dimension added by an earlier action.
    CubeInfo newCubeMetadata = baseRewriteContext.getNextBase(previousCubeBase).getMetadata();
    DimensionsFactory dimensionsFactory = base.createDimensionsFactory(
      newDescription,
      newCubeMetadata,
      pivotSelectionSession
    );
    // Members are built from the whole new description, not only from the measures that changed.
    List<IMeasureMember> newMeasures = dimensionsFactory.createMeasureMembers();

    // retrieve the measure hierarchy, and spawn it
    MultiVersionMeasureDimension measureDimension = (MultiVersionMeasureDimension) multiVersionCube
      .getDimensions()
      .get(0);
    // The cast requires the measure dimension to be at index 0 of the cube's dimensions; any other
    // dimension type there throws ClassCastException.
    MeasureHierarchy previousBase = measureDimension.getDefaultHierarchy().getBase();
    // Only the default measure hierarchy's base is replaced, with a copy spawned to hold the new
    // member list.
    baseRewriteContext.updateBase(
      previousBase,
      currentBase -> currentBase.spawnWithNewMembers(newMeasures)
    );
  }

  @Override
  public void visit(IUpdateClusterDefinitionAction action) {
    // nothing to do
  }

  @Override
  public void visit(IAddHierarchyAction action) {
    ActivePivotBase base = pivotToUpdate.getBase();
    HierarchyIdentifier newHierarchy = action.getNewHierarchy();
    CubeBase previousBase = base.getCube().getBase();
    CubeInfo newCubeMetadata = baseRewriteContext.getNextBase(previousBase).getMetadata();
    DimensionsFactory dimensionsFactory = base.createDimensionsFactory(
      newDescription,
      newCubeMetadata,
      pivotSelectionSession
    );
    // Finds the first axis dimension whose name matches, then the first of its hierarchies whose
    // name matches; if the new description lacks either, orElseThrow throws
    // NoSuchElementException.
    IHierarchyDescription hierarchyDescription = newDescription
      .getAxisDimensions()
      .getValues()
      .stream()
      .filter(dim -> dim.getName().equals(newHierarchy.getDimensionName()))
      .map(IAxisDimensionDescription::getHierarchies)
      .flatMap(Collection::stream)
      .filter(hier -> hier.getName().equals(newHierarchy.getHierarchyName()))
      .findFirst()
      .orElseThrow();

    IMultiVersionAxisHierarchy hierarchy = dimensionsFactory.createHierarchy(
      newHierarchy.getDimensionName(),
      hierarchyDescription
    );

    // The dimension is read from the next cube base, not the current one, so a dimension added
    // earlier in the same rewrite is found here; it must be an axis dimension for the cast to
    // hold.
    CubeBase newCubeBase = baseRewriteContext.getNextBase(previousBase);
    MultiVersionAxisDimension dimension = (MultiVersionAxisDimension) newCubeBase.getDimension(
      newHierarchy.getDimension()
    );

    // The axis dimension's base is replaced by one that also contains the newly built hierarchy.
    baseRewriteContext.updateBase(
      dimension.getBase(),
      currentBase -> currentBase.spawnWithNewHierarchy(hierarchy)
    );
  }

  @Override
  public void visit(IAddDimensionAction action) {
    final ActivePivotBase base = pivotToUpdate.getBase();
    final DimensionIdentifier newDimensionIdentifier = action.getNewDimension();
    final CubeBase previousBase = base.getCube().getBase();

    // As for hierarchies, the factory is built with the next cube's metadata so it accounts for
    // changes already registered.
    final CubeInfo newCubeMetadata = baseRewriteContext.getNextBase(previousBase).getMetadata();
    DimensionsFactory dimensionsFactory = base.createDimensionsFactory(
      newDescription,
      newCubeMetadata,
      pivotSelectionSession
    );

    baseRewriteContext.updateBase(
      previousBase,
      currentBase -> {
        // The description lookup runs inside the spawning function; a dimension name absent from
        // the new description makes orElseThrow throw there.
        IAxisDimensionDescription dimensionDescription = newDescription
          .getAxisDimensions()
          .getValues()
          .stream()
          .filter(dim -> dim.getName().equals(newDimensionIdentifier.getName()))
          .findFirst()
          .orElseThrow();

        // The new dimension is created at Epoch.INITIAL_EPOCH, since it has no earlier versions.
        final IMultiVersionDimension<? extends IMultiVersionHierarchy> newDimension = dimensionsFactory.createAxisDimension(
          dimensionDescription,
          Epoch.INITIAL_EPOCH
        );

        return currentBase.spawnWithNewDimension(newDimension);
      }
    );
  }

  @Override
  public void visit(IAddPartialProviderAction action) {
    ActivePivotBase base = pivotToUpdate.getBase();
    // Passes the complete partial provider list from the new description, so the holder is rebuilt
    // from every provider and not only the added one.
    List<IPartialProviderDefinition> partialProviders = newDescription
      .getAggregateProvider()
      .getPartialProviders();

    updateBasesWithNewPartialProviders(base, partialProviders);
  }

  @Override
  public void visit(IRemovePartialProviderAction removeAction) {
    ActivePivotBase base = pivotToUpdate.getBase();
    final String providerName = removeAction.getPartialProviderName();
    // Keeps every provider of the new description except the one named by the action; for example,
    // with providers a and b and removal of b, only a is kept, and a name that matches nothing
    // leaves the list unchanged.
    List<IPartialProviderDefinition> partialProviders = newDescription
      .getAggregateProvider()
      .getPartialProviders()
      .stream()
      .filter(provider -> !provider.getName().equals(providerName))
      .toList();

    updateBasesWithNewPartialProviders(base, partialProviders);
  }

  @Override
  public void visit(IUpdateHierarchyMetaDataAction updateHierarchyAction) {
    // do nothing, nothing to add here
  }

  /**
   * Replaces the cube's aggregate provider holder base with one spawned from the given provider
   * list, the pivot id and the selection session; both partial-provider visits depend on it.
   */
  private void updateBasesWithNewPartialProviders(
    ActivePivotBase base,
    List<IPartialProviderDefinition> partialProviders
  ) {
    CubeBase previousBase = base.getCube().getBase();
    // The holder is read from the current cube base, not the next one, and must be an
    // AggregateProviderHolderBase for the cast to succeed.
    AggregateProviderHolderBase previousAggregateHolderBase = (AggregateProviderHolderBase) previousBase.getAggregateProviderHolderBase();
    baseRewriteContext.updateBase(
      previousAggregateHolderBase,
      currentBase ->
        currentBase.spawnWithNewAggregateProviders(
          pivotToUpdate.getId(),
          pivotSelectionSession,
          partialProviders
        )
    );
  }
}
