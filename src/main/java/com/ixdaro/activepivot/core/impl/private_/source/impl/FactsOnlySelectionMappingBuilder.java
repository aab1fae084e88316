/*
 * Records which streaming view feeds each pivot, hierarchy and provider over one facts store, then
 * hands the collected maps to a SelectionMapping in build. Views are keyed by a StoreCondition of
 * base store plus condition, so contributions that read the same store under an equal condition
 * share one StreamingViewId. Providers get no view of their own and reuse their pivot's default
 * fact view, so contributeDefaultView must run for a pivot before contributeProvider for any of
 * its providers. Every stream typed here is FED_FROM_FACTS, and nothing in this class adds to
 * aggregateSelections.
 */
package com.ixdaro.activepivot.core.impl.private_.source.impl;

import com.ixdaro.activepivot.core.impl.internal.source.impl.SelectionMapping;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ProviderCoordinate;
import com.ixdaro.activepivot.core.intf.internal.contribution.ISelectionMappingBuilder;
import com.ixdaro.activepivot.core.intf.internal.source.ISelectionMapping;
import com.ixdaro.activepivot.core.intf.internal.source.ISelectionMapping.FactStreamDefinition;
import com.ixdaro.activepivot.core.intf.internal.source.ISelectionMapping.StreamViewType;
import com.ixdaro.activepivot.core.intf.internal.structure.HierarchyIdentifierInSchema;
import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.selection.ISelection;
import com.ixdaro.database.internal.selection.IAggregatedSelection;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.ixdaro.tech.aggregation.internal.element.IAggregatedElement;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builder for {@link ISelectionMapping}, when the cube has exactly one source store, corresponding
 * to facts.
 *
 */
public class FactsOnlySelectionMappingBuilder implements ISelectionMappingBuilder {

    /**
     * Which stream provides facts feed for each pivot?
     */
    protected final Map<String, StreamingViewId> pivotFactViews = new HashMap<>();
    /**
     * Type of each stream (all are based on the same facts store).
     */
    protected final Map<StreamingViewId, StreamViewType> typesOfStream = new HashMap<>();
    /**
     * The selection in the facts store that will be used for each stream.
     */
    protected final Map<StreamingViewId, FactStreamDefinition> factSelections = new HashMap<>();
    /**
     * Which aggregate table is built for each AREL stream (empty).
     */
    protected final Map<StreamingViewId, IAggregatedSelection> aggregateSelections = new HashMap<>();
    /**
     * The stream fed by each dimension hierarchy.
     */
    protected final Map<HierarchyIdentifierInSchema, StreamingViewId> hierarchyViews = new HashMap<>();
    /**
     * The stream that feeds into each provider.
     */
    protected final Map<ProviderCoordinate, StreamingViewId> providerViews = new HashMap<>();

    /**
     * Cache map of existing views associated to the store and condition they represent.
     */
    private final Map<StoreCondition, StreamingViewId> storeConditionViews =
            new HashMap<>();

    /**
     * Shares a view with any earlier contribution on an equal store and condition. Unlike
     * contributeHierarchy, the fact definition is replaced, not merged: if a hierarchy first
     * registered fields on that view, this call overwrites them with the pivot selection's fields.
     */
    @Override
    public void contributeDefaultView(
            final String pivotName,
            final ISelection viewSelection,
            final ICondition condition) {
        // Is this particular view already defined?
        final StoreCondition storeCondition =
                new StoreCondition(viewSelection.getBaseStore(), condition);
        // A new id is created only the first time a StoreCondition key is seen; two pivots over
        // the same store and condition get the same id.
        final StreamingViewId streamId =
                storeConditionViews.computeIfAbsent(storeCondition, k -> StreamingViewId.create());

        // Calling again for the same pivot repoints it to the latest view; providers already
        // mapped keep the view they were given.
        pivotFactViews.put(pivotName, streamId);
        typesOfStream.put(streamId, StreamViewType.FED_FROM_FACTS);

        final FactStreamDefinition factStreamDefinition =
                new ISelectionMapping.FactStreamDefinition(
                        viewSelection.getBaseStore(), viewSelection.getFields(), condition);
        factSelections.put(streamId, factStreamDefinition);
    }

    /**
     * Only the provider's pivot id drives the mapping here; the provider is fed through that
     * pivot's default fact view.
     */
    @Override
    public void contributeProvider(
            final ProviderCoordinate provider,
            final String baseStore,
            final List<AliasedField> groupByFields,
            final List<IAggregatedElement> measures,
            final ICondition condition,
            final Map<AliasedField, Object> filters) {
        final String pivotName = provider.getPivotId();

        // Get the fact view associated to this provider
        final StreamingViewId associatedFactView = pivotFactViews.get(pivotName);
        // Fails fast when the pivot has no default view yet, since the order of contributions
        // matters.
        if (associatedFactView == null) {
            throw new IllegalStateException(
                    ("    No default fact view has been defined for pivot %s.\n"
                            + "    The provider %s will rely on this fact view for feeding,"
                            + " and requires it to be defined first.\n")
                            .formatted(pivotName, provider));
        }

        // A repeated contribution for the same provider coordinate overwrites its earlier view.
        providerViews.put(provider, associatedFactView);
    }

    /**
     * Hierarchies may share a view with pivots or other hierarchies, in which case their field
     * selections are merged into one fact stream definition.
     */
    @Override
    public void contributeHierarchy(
            final HierarchyIdentifierInSchema hierarchy,
            final ISelection viewSelection,
            final ICondition condition,
            final boolean isAnalysisHierarchy) {
        final StoreCondition storeCondition =
                new StoreCondition(viewSelection.getBaseStore(), condition);
        final StreamingViewId streamId =
                storeConditionViews.computeIfAbsent(storeCondition, k -> StreamingViewId.create());

        hierarchyViews.put(hierarchy, streamId);
        // putIfAbsent keeps any type already recorded for a shared stream.
        typesOfStream.putIfAbsent(streamId, StreamViewType.FED_FROM_FACTS);
        factSelections.compute(
                streamId,
                (k, existingFactStream) -> {
                    final FactStreamDefinition factStreamDefinition =
                            new ISelectionMapping.FactStreamDefinition(
                                    viewSelection.getBaseStore(),
                                    viewSelection.getFields(),
                                    condition);
                    // The first contributor to a stream defines its selection outright; later ones
                    // are combined with it through mergeFactStreams, which receives the store and
                    // condition key as context.
                    if (existingFactStream == null) {
                        return factStreamDefinition;
                    } else {
                        return ISelectionMappingBuilder.mergeFactStreams(
                                storeCondition, existingFactStream, factStreamDefinition);
                    }
                });
    }

    /**
     * Builds from the builder's own maps in their current state, so any contribution made after
     * this call is not part of the returned mapping.
     */
    @Override
    public ISelectionMapping build() throws IllegalStateException {

        return new SelectionMapping(
                typesOfStream,
                factSelections,
                aggregateSelections,
                hierarchyViews,
                providerViews,
                pivotFactViews);
    }
}
