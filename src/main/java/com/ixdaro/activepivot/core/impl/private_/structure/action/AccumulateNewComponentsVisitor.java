package com.ixdaro.activepivot.core.impl.private_.structure.action;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.DimensionIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ProviderCoordinate;
import com.ixdaro.activepivot.core.intf.internal.cube.CubeInfo;
import com.ixdaro.activepivot.core.intf.internal.source.ISelectionMapping;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IAddDimensionAction;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IAddHierarchyAction;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IAddPartialProviderAction;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IRemovePartialProviderAction;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdateClusterDefinitionAction;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdateHierarchyMetaDataAction;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdateMeasuresAndProceduresAction;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdatePivotActionVisitor;
import com.ixdaro.database.internal.view.StreamingViewId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import lombok.AllArgsConstructor;

/**
 * Visitor used to accumulate metadata about the new components that will be injected into an
 * active pivot.
 *
 */
@AllArgsConstructor
public class AccumulateNewComponentsVisitor implements IUpdatePivotActionVisitor {

  /** The pivot being updated. */
  private final String pivotId;

  /** The {@link ISelectionMapping}. */
  private final ISelectionMapping selectionMapping;

  /** The {@link CubeInfo}. */
  private final CubeInfo nextCubeInfo;

  /** The map of new hierarchies per streaming view id. */
  private final Map<StreamingViewId, Collection<HierarchyIdentifier>> newHierarchiesPerStreamingView;

  /** The collection of new providers. */
  private final Collection<ProviderCoordinate> newProviders;

  @Override
  public void visit(IUpdateMeasuresAndProceduresAction action) {
    // Nothing to do.
  }

  @Override
  public void visit(IUpdateClusterDefinitionAction action) {
    // Nothing to do.
  }

  @Override
  public void visit(IAddPartialProviderAction action) {
    // The provider is keyed on the pivot id carried by the action, not on the visitor's own pivot
    // id.
    this.newProviders.add(
        ProviderCoordinate.at(action.getPivotId(), action.getPartialProvider().getName()));
  }

  @Override
  public void visit(IRemovePartialProviderAction action) {
    // Nothing to do.
  }

  @Override
  public void visit(IUpdateHierarchyMetaDataAction updateHierarchyAction) {
    // Nothing to do.
  }

  @Override
  public void visit(IAddHierarchyAction action) {
    HierarchyIdentifier newHierarchy = action.getNewHierarchy();
    addHierarchy(newHierarchy);
  }

  @Override
  public void visit(IAddDimensionAction action) {
    DimensionIdentifier newDimension = action.getNewDimension();
    // The metadata of the next cube is scanned, so every hierarchy of the added dimension is
    // registered, even though the action names only the dimension.
    for (HierarchyIdentifier hierarchy : this.nextCubeInfo.getHierarchies()) {
      if (hierarchy.getDimension().equals(newDimension)) {
        addHierarchy(hierarchy);
      }
    }
  }

  /**
   * Register the given hierarchy as a new hierarchy.
   *
   * @param newHierarchy the hierarchy to register
   */
  private void addHierarchy(HierarchyIdentifier newHierarchy) {
    // The stream is looked up for the visitor's pivot. Hierarchies that map to the same view end
    // up grouped in one list.
    StreamingViewId associatedStream =
        this.selectionMapping.getHierarchyViewId(this.pivotId, newHierarchy);
    // The list is created lazily, so a view with no new hierarchy never gets a key in the map. A
    // hierarchy added twice is listed twice.
    this.newHierarchiesPerStreamingView
        .computeIfAbsent(associatedStream, k -> new ArrayList<>())
        .add(newHierarchy);
  }
}
