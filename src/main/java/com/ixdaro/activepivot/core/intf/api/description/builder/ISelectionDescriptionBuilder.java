package com.ixdaro.activepivot.core.intf.api.description.builder;

import com.ixdaro.activepivot.core.intf.api.description.ISelectionDescription;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.JoinPath;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/** A builder to construct {@link ISelectionDescription}. */
public interface ISelectionDescriptionBuilder {
    /**
     * Creates a {@link ISelectionDescriptionBuilder} based on the base table.
     *
     * @param baseStoreName The name of the base {@link IStore}.
     * @return The definition of the {@link ISelectionDescription}.
     */
    NeedsFields fromBaseStore(final String baseStoreName);

    /**
     * {@link ISelectionDescriptionBuilder} needs at least one field.
     * <p>
     * {@link #withAllFields()}{@link HasAllFields} introduces simple behaviors to manage all current and future fields.<br>
     * {@link #withField(String alias, FieldPath)}{@link HasSomeFields} introduces complex behaviors to only keep a set of selected fields.
     */
    interface NeedsFields extends CanAddSomeFields, CanAddAllFields {
    }

    /**
     * {@link #withAllFields()} simply adds all fields exposed by the base store and by all reachable stores
     * following the references defined in the schema.
     * <p>
     * This definition cannot be refined using complex behaviors:<br>
     * To refine this definition (do not add some fields like system fields), {@link #except(String...)} some fields.<br>
     * To rename some fields, {@link #withAlias(String, String)}.
     */
    interface CanAddAllFields {
        /**
         * Adds all fields exposed by the base store and by all reachable stores following the references defined in the
         * schema.
         * <p>
         * This method throws an {@link IllegalStateException} if there is more than one resulting field of the same name exposed.<br>
         * The solution is to {@link #except(String...)} fields and rename them via {@link #withAlias(String, String)}
         * <p>
         * <b>Warning:</b> This specification is <b>recommended for exploration</b> or <b> when the selection is built dynamically</b>.<br> A
         * dataset may evolve, adding more risk of collision on field names and making the selection build fail.<br>
         * That is why we advise in favor of using {@link #withField(String, String)} to explicitly flatten a dataset.
         *
         * @param handler The handler resolving fields reachable through several paths.
         * @return a {@link HasAllFields}.
         */
        HasAllFields withAllReachableFields(FieldsCollisionHandler handler) throws IllegalStateException;


        /**
         * Adds all reachable fields, choosing the furthest path in case of collision.
         *
         * @return a {@link HasAllFields}.
         */
        default HasAllFields withAllReachableFields() throws IllegalStateException {
            // With no handler given, the furthest path wins each collision.
            return withAllReachableFields(FieldsCollisionHandler.FURTHEST);
        }

        /**
         * Triggers to add all fields exposed by the base store.
         *
         * @return an {@link HasAllFields}.
         */
        HasAllFields withAllFields();
    }

    /**
     * {@link #withField(String alias, FieldPath)} flattens a reference.
     */
    interface CanAddSomeFields {
        /**
         * Adds the field to the selection following the reference defined at <code>referencePath</code>.
         *
         * @param fieldName     Name of the field on which to follow the reference.
         * @param referencePath Reference to follow to expose a field on the current table.
         * @return the definition of the selection (associated with complex behaviors).
         * @deprecated Use {@link #withField(String, FieldPath)} instead.
         */
        @SuppressWarnings("deprecation")
        @Deprecated(since = "6.0.0", forRemoval = true)
        default HasSomeFields withField(String fieldName, String referencePath) {
            // Turns the dotted string into a path so both overloads end in the same call.
            return withField(fieldName, DeprecatedDatabaseApi.toPath(referencePath));
        }

        HasSomeFields withField(String fieldName, FieldPath referencePath);

        /**
         * Adds the field without any aliasing.
         *
         * @param fieldName Name of the field outside the referenced tables, or already referenced.
         * @return the definition of the selection (associated with complex behaviors).
         */
        default HasSomeFields withField(String fieldName) {
            // A field with no reference path is given as a path holding only its own name.
            return withField(fieldName, FieldPath.of(fieldName));
        }

        /**
         * Adds the fields without any aliasing.
         *
         * @param fieldNames Names of the fields outside the referenced tables, or already referenced.
         * @return the definition of the selection (associated with complex behaviors)
         */
        default HasSomeFields withFields(String... fieldNames) {
            // Needs at least one name, because the first one starts the chain that returns
            // HasSomeFields.
            if (fieldNames.length == 0) {
                throw new IllegalArgumentException("The provided list of field names should not be empty.");
            }

            // The first field comes from this builder and the next ones from the builder it
            // returns, so all of them add to one selection.
            HasSomeFields result = withField(fieldNames[0]);
            for (int i = 1; i < fieldNames.length; i++) {
                result = result.withField(fieldNames[i]);
            }
            return result;
        }
    }

    /**
     * Rename fields for every services.
     *
     * @param <T> the builder type returned after aliasing
     */
    interface CanAlias<T> {
        T withAlias(final String selectedField, final String alias);
    }

    /**
     * Complete vocabulary to define some specialization of references.
     */
    interface CanUseOtherReference {
        /**
         * Gets the contribution provided by another reference.
         *
         * @param referencePath The specific reference definition to get the contribution from.
         * @return the specialized definition of the selection.
         */
        default NeedsFields usingReference(final String... referencePath) {
            return usingReference(JoinPath.of(referencePath));
        }

        /**
         * Gets the contribution provided by another reference.
         *
         * @param path The specific reference to get the contribution from.
         * @return the specialized definition of the selection.
         */
        NeedsFields usingReference(JoinPath path);
    }

    /**
     * Complete definition of goal of the selection.
     */
    interface CanUseOtherReferenceOrBuild extends CanBuild, CanUseOtherReference {

    }

    /**
     * Complete list of services usable to exclude fields of the selection upward.
     */
    interface CanBuild {
        /**
         * Excludes a list of fields from field collection.
         *
         * @param fieldNames List of fields can be existing fields or source fields.
         * @return the specialization of {@link ISelectionDescription}.
         */
        CanBuild excluding(final String... fieldNames);

        /**
         * Builds the selection description.
         *
         * @return the definition of the {@link ISelectionDescription}
         */
        ISelectionDescription build();
    }

    /**
     * {@link #withAllFields()} triggers to add all fields exposed by the base store.
     */
    interface HasAllFields extends CanAlias<HasAllFields>, CanUseOtherReferenceOrBuild {
        /**
         * Manually excludes a field or a reference.
         * <p>
         * Note: that method excludes fields coming from simple or complex reference path (canonical path).<br>
         * Here is the way to address each kind :<br>
         * <ul>
         *     <li>Simple |  { @code excluding("field") } | excludes simple stored fields and discovered fields asked to be added in the selection</li>
         *     <li>Complex |  { @code excluding("ref.field") } | excludes field from a reference added by {@link #usingReference(JoinPath)} </li>
         *     <li>Internal | { @code excluding("sourceStore.field") } | excludes source fields (internal)</li>
         * </ul>
         * </p>
         *
         * @param fieldNames The fields to exclude.
         * @return A {@link HasAllFields}
         */
        HasAllFields except(final String... fieldNames);
    }

    /**
     * {@link #withField(String alias, FieldPath)} flattens a reference.
     */
    interface HasSomeFields extends
            CanAddSomeFields,
            CanAlias<HasSomeFields>,
            CanUseOtherReferenceOrBuild {
    }

    /**
     * Defines the behavior when two (or more) fields are reachable via two different references, specifying how to choose
     * between the two paths.
     */
    @FunctionalInterface
    interface FieldsCollisionHandler {
        /**
         * Resolves ambiguities when two (or more) field of the same leaf table are reachable via different paths.
         *
         * @param allReachableFields A map from a field name to the paths following JoinRefs to reach it.
         * @return A map indexing each field already selected in the target support indexed by their path, associated
         * to the field name they should expose on that target support.
         */
        Map<String, FieldPath> handle(final Map<String, Collection<JoinPath>> allReachableFields);

        /**
         * Allows to fail when the path provided are ambiguous.
         *
         * @param allReachableFields A map from a field to a path following JoinRefs to reach them.
         * @return true if there is no ambiguity, false otherwise.
         */
        static boolean hasNoCollision(final Map<String, Collection<JoinPath>> allReachableFields) {
            // True only when every field is reachable by exactly one path. An empty map also gives
            // true.
            return allReachableFields.values().stream().allMatch(l -> l.size() == 1);
        }

        /**
         * Orders paths by inclusion: a path comes before the paths extending it. Fails on unrelated paths.
         */
        Comparator<JoinPath> PATH_COMPARATOR = (p1, p2) -> {
            // Null sorts before any path, even before another null, so two nulls do not give 0 and
            // the order is not symmetric.
            if (null == p1) {
                return -1;
            }
            if (null == p2) {
                return 1;
            }

            if (p1.equals(p2)) {
                return 0;
            }

            // A path that p1 extends comes after p1. For example, [a] comes before [a, b], so max
            // picks [a, b] and min picks [a].
            if (p2.startsWith(p1)) {
                return -1;
            } else if (p1.startsWith(p2)) {
                return 1;
            }
            // Paths where neither contains the other have no order here, so max and min fail on
            // them instead of picking one.
            throw new IllegalArgumentException(
                    "These two paths are not reachable from one another and point to the same field: "
                            + p1
                            + " and "
                            + p2);
        };

        /**
         * Chooses the furthest path in case of collision.
         */
        FieldsCollisionHandler FURTHEST = (allReachableFields) -> {
            // Key is the field name; the value joins the chosen path with that field.
            final var resolvedFields = new HashMap<String, FieldPath>();
            for (final var entry : allReachableFields.entrySet()) {
                final var fieldName = entry.getKey();
                try {
                    // Throws NoSuchElementException when a field has an empty path collection, and
                    // that exception is not wrapped below.
                    final var furthestReference =
                            new FieldPath(Collections.max(entry.getValue(), PATH_COMPARATOR), fieldName);
                    resolvedFields.put(fieldName, furthestReference);
                } catch (IllegalArgumentException e) {
                    // The comparator error is wrapped with the field name, keeping the cause, so
                    // the message shows which field failed.
                    throw new IllegalArgumentException(
                            "Encountered a conflict when trying to find the furthest reference leading to field "
                                    + fieldName
                                    + ". The "
                                    + "FURTHEST "
                                    + FieldsCollisionHandler.class.getSimpleName()
                                    + " assumes that for every field, if two paths lead to that field, then one must contain the other.",
                            e);
                }
            }
            return resolvedFields;
        };

        /**
         * Chooses the closest path in case of collision.
         */
        FieldsCollisionHandler CLOSEST = (allReachableFields) -> {
            // Same as FURTHEST, but picks the shortest path in the chain of containing paths.
            final var resolvedFields = new HashMap<String, FieldPath>();
            for (final var entry : allReachableFields.entrySet()) {
                final var fieldName = entry.getKey();
                try {
                    // Min with the inclusion order picks the path that all the other paths extend.
                    final var closestReference =
                            new FieldPath(Collections.min(entry.getValue(), PATH_COMPARATOR), fieldName);
                    resolvedFields.put(fieldName, closestReference);
                } catch (IllegalArgumentException e) {
                    // Wrapped in the same way as for FURTHEST, naming the field and keeping the
                    // comparator error as the cause.
                    throw new IllegalArgumentException(
                            "Encountered a conflict when trying to find the closest reference leading to field "
                                    + fieldName
                                    + ". The "
                                    + "CLOSEST "
                                    + FieldsCollisionHandler.class.getSimpleName()
                                    + " assumes that for every field, if two paths lead to that field, then one must contain the other.",
                            e);
                }
            }
            return resolvedFields;
        };

        /**
         * Fails in case of collision.
         */
        FieldsCollisionHandler NO_COLLISION = (allReachableFields) -> {
            final var resolvedFields = new HashMap<String, FieldPath>();
            for (final var entry : allReachableFields.entrySet()) {
                final var fieldName = entry.getKey();
                final var paths = entry.getValue();
                // Any field with two or more paths fails the whole resolution. No partial result
                // is returned.
                if (paths.size() > 1) {
                    throw new IllegalArgumentException(
                            "The "
                                    + FieldsCollisionHandler.class.getSimpleName()
                                    + " NO_COLLISION is supposed to be used when there is no ambiguity for fields and paths, but the field ["
                                    + fieldName
                                    + "] is found at paths "
                                    + paths
                                    + ".");
                }
                // An empty path collection gets past the size check and throws
                // NoSuchElementException here.
                final var path = paths.iterator().next();
                resolvedFields.put(fieldName, new FieldPath(path, fieldName));
            }
            return resolvedFields;
        };

    }
}
