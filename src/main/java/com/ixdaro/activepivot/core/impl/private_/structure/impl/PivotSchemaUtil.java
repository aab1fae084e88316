package com.ixdaro.activepivot.core.impl.private_.structure.impl;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotDescription;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotSchemaDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAggregateProviderDefinition;
import com.ixdaro.activepivot.core.intf.api.description.IAxisDimensionDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAxisDimensionsDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAxisLevelDescription;
import com.ixdaro.activepivot.core.intf.api.description.IHierarchyDescription;
import com.ixdaro.activepivot.core.intf.api.description.IPartialProviderDefinition;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;

import gnu.trove.map.TObjectIntMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utils related to the pivot schema (like the count of a field).
 */
public class PivotSchemaUtil {

    /**
     * Fills an integer map with the number of times each database field is used by a
     * bitmap aggregate provider of the schema.
     * <p>
     * Restrict results to fields having a database field in the input mapping.
     *
     * @param schema                   the pivot schema to analyze
     * @param numBitmapByDatabaseField a map to fill database field expressions with the number of times they are
     *                                 referenced by a
     *                                 bitmap aggregate provider
     */
    public static void countBitmap(final IActivePivotSchemaDescription schema,
                                   final TObjectIntMap<String> numBitmapByDatabaseField) {
        // Maps a selection alias to its database field expression; only fields with an empty path
        // (those read directly from the base store) are kept, so levels on joined fields are never
        // counted.
        final Map<String, String> fieldToExpression = new HashMap<>();
        for (AliasedField field : schema.getDatabaseSelection().getFields()) {
            String expr = DeprecatedDatabaseApi.getExpression(field);
            if (field.getFieldPath().getPath().isEmpty()) {
                fieldToExpression.put(field.getAlias(), expr);
                // Seeds every direct field at 0 so it appears in the result even when no bitmap
                // provider uses it; putIfAbsent keeps any count already in the caller's map.
                numBitmapByDatabaseField.putIfAbsent(expr, 0);
            }
        }

        for (IActivePivotInstanceDescription instance : schema.getActivePivotInstanceDescriptions()) {
            final IActivePivotDescription pivot = instance.getActivePivotDescription();
            final IAggregateProviderDefinition globalProvider = pivot.getAggregateProvider();
            // A cube can still count through its partial providers when the global provider is not
            // a bitmap.
            final boolean isBitmap = globalProvider.getPluginKey().equals("BITMAP");

            // A global bitmap provider counts once each direct field used by a level of its cube.
            if (isBitmap) {
                final Set<String> incrementedExpressions = new HashSet<>();
                for (IAxisDimensionDescription di : pivot.getAxisDimensions().getValues()) {
                    for (IHierarchyDescription hier : di.getHierarchies()) {
                        for (IAxisLevelDescription ald : hier.getLevels()) {
                            increment(fieldToExpression, numBitmapByDatabaseField, incrementedExpressions, ald);
                        }
                    }
                }
            }

            // Partial providers are optional, so a null list means the cube contributes only
            // through its global provider.
            if (globalProvider.getPartialProviders() != null) {
                for (IPartialProviderDefinition partial : globalProvider.getPartialProviders()) {
                    if (partial.getPluginKey().equals("BITMAP")) {
                        incrementExpressionCounter(fieldToExpression, numBitmapByDatabaseField, partial, pivot.getAxisDimensions());
                    }
                }
            }
        }
    }

    /**
     * Increments the count of each database field present in input aggregate provider.
     *
     * @param fieldsByExpression        a map from the selection field names to their database field expressions
     * @param expressionCounter         the counters to increment for each expression
     * @param partialProviderDefinition the partial provider to increment the value for
     * @param dims                      description of the pivot dimensions
     */
    public static void incrementExpressionCounter(
            final Map<String, String> fieldsByExpression,
            final TObjectIntMap<String> expressionCounter,
            final IPartialProviderDefinition partialProviderDefinition,
            IAxisDimensionsDescription dims) {
        // Only bitmap partial providers are meant to reach here; countBitmap filters on the plugin
        // key before calling.
        assert partialProviderDefinition.getPluginKey().equals("BITMAP");
        // Tracks expressions already counted for this provider, so two levels on the same field
        // raise its count by one, not two.
        final Set<String> incrementedExpressions = new HashSet<>();
        boolean include = partialProviderDefinition.getIncludeHierarchies();
        Map<HierarchyIdentifier, String> scope = partialProviderDefinition.getScope();
        String level;

        // no scope: we apply the operation to all hierarchies
        if (scope == null) {
            for (IAxisDimensionDescription di : dims.getValues()) {
                for (IHierarchyDescription hier : di.getHierarchies()) {
                    for (IAxisLevelDescription ald : hier.getLevels()) {
                        increment(fieldsByExpression, expressionCounter, incrementedExpressions, ald);
                    }
                }
            }
        } else {
            for (IAxisDimensionDescription di : dims.getValues()) {
                for (IHierarchyDescription hier : di.getHierarchies()) {
                    final HierarchyIdentifier hierarchyIdentifier = new HierarchyIdentifier(di.getName(), hier.getName());
                    final List<IAxisLevelDescription> levelDescriptionList = hier.getLevels();

                    // A scoped hierarchy maps to the level that bounds the range of levels
                    // counted, in both include and exclude mode.
                    if (scope.containsKey(hierarchyIdentifier)) {
                        // the hierarchy is in the scope so we take it into account
                        level = scope.get(hierarchyIdentifier);
                    } else if (!include) {
                        // In exclude mode an unscoped hierarchy is not excluded, so every one of
                        // its levels is counted.
                        final int nbLevels = levelDescriptionList.size();
                        if (nbLevels == 0) {
                            // we do not take into account empty hierarchies in exclude mode
                            continue;
                        }
                        // Example: levels [A, B, C] not in scope are all counted: A, B and C.
                        for (IAxisLevelDescription ald : levelDescriptionList) {
                            increment(fieldsByExpression, expressionCounter, incrementedExpressions, ald);
                        }
                        continue;
                    } else {
                        // we do not take into account the hierarchy if it is not in the scope in include mode
                        continue;
                    }

                    // we iterate on levels and apply the operation to them
                    if (include) {
                        // Include mode counts from the top down to the scope level, inclusive; if
                        // that level is never matched, all levels are counted.
                        for (IAxisLevelDescription ald : levelDescriptionList) {
                            increment(fieldsByExpression, expressionCounter, incrementedExpressions, ald);
                            if (ald.getLevelName().equals(level)) {
                                break;
                            }
                        }
                    } else {
                        for (IAxisLevelDescription ald : levelDescriptionList) {
                            // Exclude mode counts the levels strictly above the bound; a null
                            // scope value stops at once and counts nothing for that hierarchy.
                            if (level == null || ald.getLevelName().equals(level)) {
                                break;
                            }
                            increment(fieldsByExpression, expressionCounter, incrementedExpressions, ald);
                        }
                    }
                }
            }
        }

        // nested partial providers are not expected here
        assert partialProviderDefinition.getPartialProviders() == null || partialProviderDefinition.getPartialProviders().isEmpty();
    }

    /**
     * Incrementing the {@link TObjectIntMap} using the provided {@link IAxisLevelDescription}.
     */
    private static void increment(
            final Map<String, String> fieldsByExpression,
            final TObjectIntMap<String> expressionCounter,
            final Set<String> incrementedExpressions,
            final IAxisLevelDescription levelDescription) {

        // Levels whose selection field is not a direct database field have no entry in the map and
        // are skipped.
        final String schemaField = levelDescription.getSelectionField();
        final String baseStoreField = fieldsByExpression.get(schemaField);
        if (baseStoreField != null && !incrementedExpressions.contains(baseStoreField)) {
            expressionCounter.increment(baseStoreField);
            incrementedExpressions.add(baseStoreField);
        }
    }
}
