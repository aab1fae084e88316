package com.ixdaro.activepivot.core.intf.internal.contribution;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.ProviderCoordinate;
import com.ixdaro.activepivot.core.intf.internal.source.ISelectionMapping;
import com.ixdaro.activepivot.core.intf.internal.structure.HierarchyIdentifierInSchema;
import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.selection.ISelection;
import com.ixdaro.tech.aggregation.internal.element.IAggregatedElement;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Builder pattern to define {@link ISelectionMapping} with the {@link #contributeHierarchy(HierarchyIdentifierInSchema, ISelection, ICondition, boolean)}
 * 'hub-like' method.
 */
public interface ISelectionMappingBuilder {

  /**
   * Tuple of store name and its impacting
   * {@link ISelectionDescription#getMeasureCondition() condition}.
   */
  public record StoreCondition(String store, ICondition condition) {
  }

  /**
   * Add a row defining the cube view.
   *
   * @param leafStore     The name of the leaf store containing the leaves
   * @param leafSelection The {@link ISelection} corresponding to the row
   * @param condition     The {@link ICondition} describing the row
   */
  void contributeDefaultView(
    String leafStore,
    ISelection leafSelection,
    ICondition condition
  );

  /**
   * Add a row defining a {@link IHierarchy} of the {@link IActivePivotSchema}.
   *
   * @param hierarchyId                The hierarchy being described
   * @param hierarchyLeavesSelection   The {@link ISelection} defining the field-to-attribute mapping
   * @param hierarchyLeavesCondition   The {@link ICondition} defining the scope (store and predicate) of the leaves
   * @param supportParentChildMarshalling Whether the hierarchy should support the partial marshalling of
   *                                    parent-child fields from its leaves
   */
  void contributeHierarchy(
    HierarchyIdentifierInSchema hierarchyId,
    ISelection hierarchyLeavesSelection,
    ICondition hierarchyLeavesCondition,
    boolean supportParentChildMarshalling
  );

  /**
   * Add a row defining an {@link AbstractAggregateProvider}.
   *
   * @param providerCoordinate The coordinate of the provider
   * @param dataStore          The data store on which the provider rests, directly or not (in case it uses another provider)
   * @param dataStoreFields    The fields of the {@link AbstractAggregateStore}
   *                           (not in the {@link IAggregateStoreSchema incoming aggregate store}) owned by the provider
   * @param intersectedFields  The fields used to describe the intersection of the provider and its equivalent leaves
   * @param providerCondition  The {@link ICondition} defining the scope (provider itself and predicate) of the provider
   * @param aggregationValues  The {@link Map} that associates an aliased field to the value of the scalar aggregations
   */
  void contributeProvider(
    ProviderCoordinate providerCoordinate,
    String dataStore,
    List<AliasedField> dataStoreFields,
    List<IAggregatedElement> intersectedFields,
    ICondition providerCondition,
    Map<AliasedField, Object> aggregationValues
  );

  /**
   * Builds the {@link ISelectionMapping} corresponding to the added contributions.
   *
   * @return The built {@link ISelectionMapping}
   * @throws IllegalStateException When the contributions can not lead to a 'minimally-viable' selection mapping
   */
  ISelectionMapping build() throws IllegalStateException;

  /**
   * Merge two {@link ISelectionMapping.FactStreamDefinition}s.
   *
   * The merged definition uses the store and the condition of the given {@link StoreCondition}, and the distinct
   * aliased fields of the first definition followed by those of the second one.
   *
   * @param storeCondition The store and condition of the merged definition
   * @param firstStream    The first definition to merge
   * @param secondStream   The second definition to merge
   * @return The {@link ISelectionMapping.FactStreamDefinition} merging the fields of the two
   */
  static ISelectionMapping.FactStreamDefinition mergeFactStreams(
    final StoreCondition storeCondition,
    final ISelectionMapping.FactStreamDefinition firstStream,
    final ISelectionMapping.FactStreamDefinition secondStream
  ) {
    // Fields of the first stream come first, then those of the second not yet seen; distinct keeps
    // the first occurrence in encounter order and relies on AliasedField equality. For first [a,
    // b] and second [b, c] the result is [a, b, c]. Neither stream's own store or condition is
    // kept.
    final List<AliasedField> mergedFields = Stream.concat(
      firstStream.aliasedFields().stream(),
        secondStream.aliasedFields().stream()
      )
      .distinct()
      .toList();
    // The store and condition come only from storeCondition, so whatever store or condition either
    // input stream carried is dropped; callers must pass the one the merged stream should use.
    return new ISelectionMapping.FactStreamDefinition(
      storeCondition.store(),
      mergedFields,
      storeCondition.condition()
    );
  }

}
