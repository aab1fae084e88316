/*
 * Answers queries about streaming views from six maps passed to the all-args constructor. Three
 * maps give each view its stream type, its fact stream definition and its aggregated selection.
 * The other three map hierarchies, provider coordinates and pivot names to view ids. Selections
 * are built on each call from a view's definition, using its base store and aliased fields.
 * Provider selections are limited to views fed from aggregates. The maps are kept as given, and
 * two getters return them directly.
 */
package com.ixdaro.activepivot.core.impl.internal.source.impl;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ProviderCoordinate;
import com.ixdaro.activepivot.core.intf.internal.source.ISelectionMapping;
import com.ixdaro.activepivot.core.intf.internal.structure.HierarchyIdentifierInSchema;
import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.selection.ISelection;
import com.ixdaro.database.api.selection.impl.Selection;
import com.ixdaro.database.internal.selection.IAggregatedSelection;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.ixdaro.tech.core.internal.collections.impl.StreamUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.AllArgsConstructor;

/**
 * Lombok generates the constructor with the fields in declaration order, so callers must pass the
 * maps in that order.
 */
@AllArgsConstructor
public final class SelectionMapping implements ISelectionMapping {

  private final Map<StreamingViewId, StreamViewType> typesOfStream;

  private final Map<StreamingViewId, FactStreamDefinition> streamDefinitions;

  private final Map<StreamingViewId, IAggregatedSelection> aggregatedSelections;

  private final Map<HierarchyIdentifierInSchema, StreamingViewId> hierarchyToViewIds;

  private final Map<ProviderCoordinate, StreamingViewId> providerViews;

  private final Map<String, StreamingViewId> pivotFactViews;

  @Override
  public StreamViewType getViewStreamType(final StreamingViewId viewId) {
    return typesOfStream.get(viewId);
  }

  @Override
  public Map<StreamingViewId, FactStreamDefinition> getStreamDefinitions() {
    return streamDefinitions;
  }

  @Override
  public ISelection getSelection(final StreamingViewId index) {
    // The view must have a definition, because a missing one makes the next line dereference null.
    final FactStreamDefinition factStreamDefinition = streamDefinitions.get(index);
    // The aliased fields are copied into a new list for each Selection built.
    return new Selection(factStreamDefinition.baseStore(), new ArrayList<>(factStreamDefinition.aliasedFields()));
  }

  @Override
  public Map<ProviderCoordinate, IAggregatedSelection> getPartialProviderSelections() {
    // Providers whose view has any other stream type are left out of the result entirely.
    return providerViews.entrySet().stream()
        .filter(entry -> typesOfStream.get(entry.getValue()) == StreamViewType.FED_FROM_AGGREGATES)
        .map(entry -> Map.entry(entry.getKey(), aggregatedSelections.get(entry.getValue())))
        .collect(StreamUtil.entriesToUnmodifiableMap());
  }

  @Override
  public StreamingViewId getPartialProviderViewId(final ProviderCoordinate providerCoordinate) {
    // An unknown coordinate throws NullPointerException, and its message is built only when the
    // lookup fails.
    return Objects.requireNonNull(providerViews.get(providerCoordinate),
        () -> "No aggregated selection for " + providerCoordinate);
  }

  @Override
  public Collection<String> getPivotNames() {
    return pivotFactViews.keySet();
  }

  @Override
  public ISelection getSchemaSelection() {
    if (this.pivotFactViews.isEmpty()) {
      throw new IllegalStateException("No schema defined");
    }
    // Takes the fact view of whichever pivot the map iterates first, which is the only one when a
    // single pivot is registered.
    return getSelection(this.pivotFactViews.values().iterator().next());
  }

  @Override
  public StreamingViewId getFactViewId(final String pivotName) {
    return Objects.requireNonNull(this.pivotFactViews.get(pivotName),
        () -> "No stream for ActivePivot " + pivotName);
  }

  @Override
  public List<HierarchyIdentifierInSchema> getHierarchies(final StreamingViewId streamingViewId) {
    // Reverse lookup by scanning every entry, so the cost is linear in the number of hierarchies
    // and the order follows the map's iteration.
    return hierarchyToViewIds.entrySet().stream()
        .filter(entry -> entry.getValue().equals(streamingViewId))
        .map(Map.Entry::getKey)
        .toList();
  }

  @Override
  public StreamingViewId getHierarchyViewId(final HierarchyIdentifierInSchema hierarchy) {
    return hierarchyToViewIds.get(hierarchy);
  }

  @Override
  public StreamingViewId getHierarchyViewId(final String pivotName, final HierarchyIdentifier identifier) {
    return getHierarchyViewId(new HierarchyIdentifierInSchema(pivotName, identifier));
  }

  @Override
  public boolean isFactless(final String pivotName, final HierarchyIdentifier identifier) {
    // The pivot must have a fact view, because this selection is built before the hierarchy is
    // checked.
    final String factStore = getSelection(this.pivotFactViews.get(pivotName)).getBaseStore();
    final StreamingViewId hierarchySourceIndex = getHierarchyViewId(pivotName, identifier);
    // A hierarchy with no view of its own counts as not factless.
    if (null == hierarchySourceIndex) {
      return false;
    }
    final String hierarchyStore = getSelection(hierarchySourceIndex).getBaseStore();
    // Factless means the hierarchy's view reads a different base store than the pivot's facts, for
    // example a fact store "trades" and a hierarchy store "products".
    return !hierarchyStore.equals(factStore);
  }

  @Override
  public ICondition getCondition(StreamingViewId viewId) {
    // The view must have a stream definition, because a missing one makes this call dereference
    // null.
    return streamDefinitions.get(viewId).condition();
  }

}
