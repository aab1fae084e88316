package com.ixdaro.activepivot.core.intf.internal.source;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ProviderCoordinate;
import com.ixdaro.activepivot.core.intf.internal.structure.HierarchyIdentifierInSchema;
import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.selection.ISelection;
import com.ixdaro.database.internal.selection.IAggregatedSelection;
import com.ixdaro.database.internal.view.StreamingViewId;

import jakarta.annotation.Nullable;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Link between the stream views, the selections of the base database and the pivot hierarchies.
 */
public interface ISelectionMapping {

  /** Defines what is the data that will be fed in the {@link IActivePivotSchemaSelectionSession}. */
  enum StreamViewType {
    /** The stream view is fed by incoming transactions in the underlying database. */
    FED_FROM_FACTS,
    /** The stream view is fed by the aggregate provider in the corresponding ActivePivot */
    FED_FROM_AGGREGATES,
    /** The stream view is not fed. */
    NOT_FED
  }

  /** Returns what data will be fed into the view corresponding to the given view identifier. */
  StreamViewType getViewStreamType(StreamingViewId rootViewId);

  /** Returns the {@link FactStreamDefinition} corresponding to supported stream views. */
  Map<StreamingViewId, FactStreamDefinition> getStreamDefinitions();

  /** Returns the number of stream views that must be created for this schema. */
  default int getViewCount() {
    // One view per stream definition, so views not in the definitions map are not counted here.
    return getStreamDefinitions().size();
  }

  /** Returns the selection of the stream view with the given id. */
  ISelection getSelection(StreamingViewId rootViewId);

  /**
   * Returns the aggregated selections of the partial providers, indexed by their {@link
   * ProviderCoordinate}.
   */
  Map<ProviderCoordinate, IAggregatedSelection> getPartialProviderSelections();

  /** Returns the view id corresponding to a given provider selection. */
  StreamingViewId getPartialProviderViewId(ProviderCoordinate providerCoordinate);

  /** Returns the part of the schema stream that would feed the given pivot. */
  default ISelection getFactSelection(String pivotId) {
    // Resolves the pivot to its fact view first; a pivot without a fact view id passes that result
    // straight to getSelection.
    return getSelection(getFactViewId(pivotId));
  }

  /** Returns the names of the pivots of this schema. */
  Collection<String> getPivotNames();

  /** Returns the {@link ISelection} that would be fed for the given schema. */
  ISelection getSchemaSelection();

  /** Returns the view id that is used to merge the fact streams of the given pivot. */
  StreamingViewId getFactViewId(String pivotId);

  /** Returns the hierarchies associated with the given stream view. */
  List<HierarchyIdentifierInSchema> getHierarchies(StreamingViewId rootViewId);

  /** Returns the root view id of the given hierarchy. */
  StreamingViewId getHierarchyViewId(HierarchyIdentifierInSchema identifier);

  /** Returns the root view id of a hierarchy if the identifier is supported, null otherwise */
  @Nullable
  StreamingViewId getHierarchyViewId(String pivotId, HierarchyIdentifier identifier);

  /** Returns if a hierarchy is factless. */
  boolean isFactless(String pivotId, HierarchyIdentifier identifier);

  /**
   * Returns the {@link ICondition} that needs to be added to the given view.
   *
   * <p>This condition depends on the selection of the schema.
   */
  ICondition getCondition(StreamingViewId viewId);

  /**
   * Returns the {@link ICondition} that need to be added to the fact view.
   *
   * <p>Equivalent to {@code getCondition(getFactViewId(pivotId))}.
   */
  default ICondition getPivotCondition(String pivotId) {
    // Must stay consistent with getCondition for the same view, since it only composes
    // getFactViewId and getCondition.
    return getCondition(getFactViewId(pivotId));
  }

  /** Information about a streamed base store. */
  record FactStreamDefinition(
      String baseStore, Collection<AliasedField> aliasedFields, ICondition condition) {}
}
