package com.ixdaro.activepivot.core.impl.private_.source.impl;

import com.ixdaro.activepivot.core.impl.internal.impl.ActivePivotSchemaBuilder;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ProviderCoordinate;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotDescription;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotSchemaDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAggregateProviderDefinition;
import com.ixdaro.activepivot.core.intf.api.description.IAnalysisHierarchyDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAxisDimensionDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAxisLevelDescription;
import com.ixdaro.activepivot.core.intf.api.description.IHierarchyDescription;
import com.ixdaro.activepivot.core.intf.api.description.IPartialProviderDefinition;
import com.ixdaro.activepivot.core.intf.api.description.ISelectionDescription;
import com.ixdaro.activepivot.core.intf.internal.contribution.ISelectionMappingBuilder;
import com.ixdaro.activepivot.core.intf.internal.source.ISelectionMapping;
import com.ixdaro.activepivot.core.intf.internal.structure.HierarchyIdentifierInSchema;
import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.api.selection.ISelection;
import com.ixdaro.database.api.selection.impl.Selection;
import com.ixdaro.tech.core.internal.util.PropertiesUtil;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Contributes to a {@link ISelectionMappingBuilder} the views feeding the cubes of a schema: the
 * fact view of each cube, the view of each of its hierarchies and the view of each of its aggregate
 * providers, all read from the selection of the schema; a hierarchy of members read from another
 * store is fed from a view of that store.
 */
public class SelectionMappingContributor {

  /** The property of an analysis hierarchy giving the store its members are read from. */
  private static final String STORE_NAME_PROPERTY = "storeName";

  /** The selection of the schema, from which the cubes are fed. */
  protected final ISelectionDescription selectionDescription;

  /** The builder of the mapping. */
  protected final ISelectionMappingBuilder builder;

  /**
   * @param selectionDescription the selection of the schema
   * @param builder the builder the views are contributed to
   * @param databaseSchema the schema of the database
   */
  public SelectionMappingContributor(
      final ISelectionDescription selectionDescription,
      final ISelectionMappingBuilder builder,
      final IDatabaseSchema databaseSchema) {
    this.selectionDescription = selectionDescription;
    this.builder = builder;
  }

  /**
   * Contributes the views of the cubes of the schema and builds the mapping.
   *
   * @param schemaDescription the description of the schema
   * @return the mapping of the views of the schema
   */
  public ISelectionMapping createSelectionMapping(final IActivePivotSchemaDescription schemaDescription) {
    final String baseStore = this.selectionDescription.getBaseStore();
    // One fact selection, holding a copy of the schema selection's fields, is built once. It is
    // shared by every cube and every hierarchy linked to the base store.
    final ISelection factSelection =
        new Selection(baseStore, new ArrayList<>(this.selectionDescription.getFields()));

    for (final IActivePivotInstanceDescription instance :
        schemaDescription.getActivePivotInstanceDescriptions()) {
      final String pivotId = instance.getId();
      final IActivePivotDescription pivot = instance.getActivePivotDescription();

      // The fact view comes first: the providers are fed from it.
      this.builder.contributeDefaultView(pivotId, factSelection, BaseConditions.TRUE);

      for (final IAxisDimensionDescription dimension : pivot.getAxisDimensions().getValues()) {
        for (final IHierarchyDescription hierarchy : dimension.getHierarchies()) {
          final HierarchyIdentifierInSchema hierarchyId =
              new HierarchyIdentifierInSchema(
                  pivotId, new HierarchyIdentifier(dimension.getName(), hierarchy.getName()));
          // The last argument is false for a hierarchy fed from the fact selection and true for
          // one fed from its own store's selection.
          if (ActivePivotSchemaBuilder.isLinkedToBaseStore(hierarchy)) {
            this.builder.contributeHierarchy(hierarchyId, factSelection, BaseConditions.TRUE, false);
          } else {
            // The cast assumes every hierarchy not linked to the base store is an analysis
            // hierarchy; any other type throws ClassCastException here.
            this.builder.contributeHierarchy(
                hierarchyId,
                createStoreSelection((IAnalysisHierarchyDescription) hierarchy),
                BaseConditions.TRUE,
                true);
          }
        }
      }

      final IAggregateProviderDefinition provider = pivot.getAggregateProvider();
      // The main provider takes the fields of every standard hierarchy and no filter fields. Each
      // partial provider below takes only the fields of its scope and its level filters.
      this.builder.contributeProvider(
          ProviderCoordinate.at(pivotId, provider.getName()),
          baseStore,
          collectAllHierarchyFields(pivot, this.selectionDescription),
          List.of(),
          BaseConditions.TRUE,
          Map.of());
      for (final IPartialProviderDefinition partial : provider.getPartialProviders()) {
        this.builder.contributeProvider(
            ProviderCoordinate.at(pivotId, partial.getName()),
            baseStore,
            collectHierarchyFields(partial, pivot, this.selectionDescription),
            List.of(),
            BaseConditions.TRUE,
            collectFilterFields(partial, pivot, this.selectionDescription));
      }
    }
    // The mapping is built once, after every cube has contributed its views.
    return this.builder.build();
  }

  /**
   * @return the selection of the store of an analysis hierarchy whose members are read from a
   *     store, of the fields of its levels
   */
  protected ISelection createStoreSelection(final IAnalysisHierarchyDescription hierarchy) {
    // The property value is cast to String, so a value of another type throws ClassCastException.
    final String storeName = (String) PropertiesUtil.getProperty(hierarchy.getProperties(), STORE_NAME_PROPERTY);
    final List<AliasedField> fields = new ArrayList<>();
    for (final IAxisLevelDescription level : hierarchy.getLevels()) {
      // Field names are used as they stand rather than resolved against the schema selection,
      // which lists fields of the base store. Unlike addField, this makes no duplicate check.
      fields.add(AliasedField.fromFieldName(level.getSelectionField()));
    }
    return new Selection(storeName, fields);
  }

  /** @return the fields of all the levels of the standard hierarchies of the cube */
  protected static List<AliasedField> collectAllHierarchyFields(
      final IActivePivotDescription pivotDescription,
      final ISelectionDescription selectionDescription) {
    final List<AliasedField> fields = new ArrayList<>();
    for (final IAxisDimensionDescription dimension : pivotDescription.getAxisDimensions().getValues()) {
      for (final IHierarchyDescription hierarchy : dimension.getHierarchies()) {
        // Analysis levels are not held by providers.
        if (!hierarchy.isAnalysisHierarchyDescription()) {
          for (final IAxisLevelDescription level : hierarchy.getLevels()) {
            addField(fields, selectionDescription, level);
          }
        }
      }
    }
    return fields;
  }

  /**
   * Collects the database fields contributing to the hierarchies of the given provider definition:
   * the fields of the levels of each hierarchy in its scope, from the root level down to the level
   * of the scope (all its levels when the scope gives no level). When the definition excludes the
   * hierarchies of its scope, a hierarchy of the scope keeps only the levels above the given level.
   *
   * @param partialProviderDef definition of the provider
   * @param pivotDescription pivot description, providing the selection field of each level
   * @param selectionDescription description of the selection
   * @return an ordered list of fields, from the root to the leaf of each hierarchy
   */
  public static List<AliasedField> collectHierarchyFields(
      final IPartialProviderDefinition partialProviderDef,
      final IActivePivotDescription pivotDescription,
      final ISelectionDescription selectionDescription) {
    // Example for a hierarchy with levels A, B, C whose scope entry names B: including gives A and
    // B, and excluding gives only A. A scope entry with no level gives all three levels when
    // including and drops the hierarchy when excluding.
    final Map<HierarchyIdentifier, String> scope = partialProviderDef.getScope();
    final boolean include = partialProviderDef.getIncludeHierarchies();
    final List<AliasedField> fields = new ArrayList<>();
    for (final IAxisDimensionDescription dimension : pivotDescription.getAxisDimensions().getValues()) {
      for (final IHierarchyDescription hierarchy : dimension.getHierarchies()) {
        if (hierarchy.isAnalysisHierarchyDescription()) {
          continue;
        }
        final HierarchyIdentifier id = new HierarchyIdentifier(dimension.getName(), hierarchy.getName());
        final boolean inScope = scope != null && scope.containsKey(id);
        final String scopeLevel = inScope ? scope.get(id) : null;
        // When including, a null or empty scope keeps every standard hierarchy; otherwise only the
        // hierarchies of the scope are kept.
        if (include && scope != null && !scope.isEmpty() && !inScope) {
          continue;
        }
        // When excluding, a hierarchy in the scope with no level is dropped whole, and one outside
        // the scope keeps all its levels.
        if (!include && inScope && scopeLevel == null) {
          continue;
        }
        for (final IAxisLevelDescription level : hierarchy.getLevels()) {
          // A null scope level, or one naming no level of this hierarchy, never matches, so every
          // level of the hierarchy is added in both modes.
          final boolean isScopeLevel = level.getLevelName().equals(scopeLevel);
          // Breaking before adding leaves out the scope level when excluding, while the break
          // after adding keeps it when including.
          if (!include && isScopeLevel) {
            break;
          }
          addField(fields, selectionDescription, level);
          if (isScopeLevel) {
            break;
          }
        }
      }
    }
    return fields;
  }

  /**
   * Collects the database fields the feeding of the given provider is filtered on.
   *
   * @param partialProviderDef definition of the provider
   * @param pivotDescription pivot description, providing the selection field of each level
   * @param selectionDescription description of the selection
   * @return the filter fields, associated with their filtering value
   */
  public static Map<AliasedField, Object> collectFilterFields(
      final IPartialProviderDefinition partialProviderDef,
      final IActivePivotDescription pivotDescription,
      final ISelectionDescription selectionDescription) {
    // The filters keep the order of the level filters, and a definition with no filters gives an
    // empty map.
    final Map<AliasedField, Object> filters = new LinkedHashMap<>();
    if (partialProviderDef.getFilters() == null) {
      return filters;
    }
    for (final Map.Entry<LevelIdentifier, Object> filter :
        partialProviderDef.getFilters().getLevelFilters().entrySet()) {
      final IAxisLevelDescription level = findLevel(pivotDescription, filter.getKey());
      // If two filtered levels share a selection field, the later filter value replaces the
      // earlier one.
      filters.put(findField(selectionDescription, level.getSelectionField()), filter.getValue());
    }
    return filters;
  }

  /**
   * Returns the first level whose dimension, hierarchy and level names all match; an unknown level
   * throws IllegalArgumentException.
   */
  private static IAxisLevelDescription findLevel(
      final IActivePivotDescription pivotDescription, final LevelIdentifier levelId) {
    for (final IAxisDimensionDescription dimension : pivotDescription.getAxisDimensions().getValues()) {
      if (!dimension.getName().equals(levelId.getDimensionName())) {
        continue;
      }
      for (final IHierarchyDescription hierarchy : dimension.getHierarchies()) {
        if (!hierarchy.getName().equals(levelId.getHierarchyName())) {
          continue;
        }
        for (final IAxisLevelDescription level : hierarchy.getLevels()) {
          if (level.getLevelName().equals(levelId.getLevelName())) {
            return level;
          }
        }
      }
    }
    throw new IllegalArgumentException("Unknown level " + levelId + " in the cube " + pivotDescription);
  }

  private static void addField(
      final List<AliasedField> fields,
      final ISelectionDescription selectionDescription,
      final IAxisLevelDescription level) {
    final AliasedField field = findField(selectionDescription, level.getSelectionField());
    // A field used by several levels is added once, at the position of its first level. The check
    // relies on AliasedField equality.
    if (!fields.contains(field)) {
      fields.add(field);
    }
  }

  /**
   * Matching is on the alias only, and the first field with that alias wins.
   */
  private static AliasedField findField(final ISelectionDescription selectionDescription, final String alias) {
    for (final AliasedField field : selectionDescription.getFields()) {
      if (field.getAlias().equals(alias)) {
        return field;
      }
    }
    throw new IllegalArgumentException(
        "The field " + alias + " is not in the selection of the store " + selectionDescription.getBaseStore());
  }
}
