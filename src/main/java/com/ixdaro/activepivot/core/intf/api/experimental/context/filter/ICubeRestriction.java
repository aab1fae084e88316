package com.ixdaro.activepivot.core.intf.api.experimental.context.filter;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.private_.context.filter.CubeRestrictionFactory;
import com.ixdaro.activepivot.core.intf.private_.context.filter.CubeRestrictionOptimizer;
import com.ixdaro.tech.core.internal.features.FeatureFlagUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import lombok.NonNull;

/**
 * Interface describing a restriction to be applied to subsets of the cube. Several restriction
 * types can be combined to restrict the view of the dataset for analytics queries.
 */
public sealed interface ICubeRestriction extends Serializable permits
        AndCubeRestriction,
        EqualHierarchyRestriction,
        FalseCubeRestriction,
        GreaterHierarchyRestriction,
        GreaterOrEqualHierarchyRestriction,
        InHierarchyRestriction,
        LessHierarchyRestriction,
        LessOrEqualHierarchyRestriction,
        LikeHierarchyRestriction,
        NotCubeRestriction,
        OrCubeRestriction,
        TrueCubeRestriction {
    /**
     * Creates a new restriction that matches only what all the given restrictions match.
     *
     * @param subRestrictions Restrictions that apply to the same cube.
     * @return Optimised restriction at creation.
     */
    static ICubeRestriction and(@NonNull final ICubeRestriction... subRestrictions) {
        // Every factory here fails unless the new cube restriction feature flag is enabled;
        // falseRestriction and trueRestriction are the only exceptions.
        FeatureFlagUtils.ensureFeatureEnabled(FeatureFlagUtils.Features.NEW_CUBE_RESTRICTION);
        // Arrays.asList wraps the varargs array without copying; the list overload then does the
        // flag check a second time.
        return and(Arrays.asList(subRestrictions));
    }

    /**
     * Creates a new restriction that matches only what all the given restrictions match.
     *
     * @param subRestrictions Restrictions that apply to the same cube.
     * @return Optimised restriction at creation.
     */
    static ICubeRestriction and(
            @NonNull final List<? extends ICubeRestriction> subRestrictions) {
        FeatureFlagUtils.ensureFeatureEnabled(FeatureFlagUtils.Features.NEW_CUBE_RESTRICTION);
        // The result is whatever the optimizer builds, so it need not be an AndCubeRestriction,
        // e.g. a single sub-restriction may come back unchanged.
        return CubeRestrictionOptimizer.and(subRestrictions);
    }

    /**
     * Creates a new restriction that matches what at least one of the given restrictions matches.
     *
     * @param subRestrictions Restrictions that apply to the same cube.
     * @return Optimised restriction at creation.
     */
    static ICubeRestriction or(@NonNull final ICubeRestriction... subRestrictions) {
        FeatureFlagUtils.ensureFeatureEnabled(FeatureFlagUtils.Features.NEW_CUBE_RESTRICTION);
        return or(Arrays.asList(subRestrictions));
    }

    /**
     * Creates a new restriction that matches what at least one of the given restrictions matches.
     *
     * @param subRestrictions Restrictions that apply to the same cube.
     * @return Optimised restriction at creation.
     */
    static ICubeRestriction or(
            @NonNull final List<? extends ICubeRestriction> subRestrictions) {
        FeatureFlagUtils.ensureFeatureEnabled(FeatureFlagUtils.Features.NEW_CUBE_RESTRICTION);
        // As with and, the optimizer decides the returned shape, which may differ from an
        // OrCubeRestriction.
        return CubeRestrictionOptimizer.or(subRestrictions);
    }

    /**
     * Creates a new restriction that matches all tuples that are not matched by the given
     * restriction.
     *
     * @param restriction Cube restriction that applies to the given cube.
     * @return Optimised restriction at creation.
     */
    static ICubeRestriction not(@NonNull final ICubeRestriction restriction) {
        FeatureFlagUtils.ensureFeatureEnabled(FeatureFlagUtils.Features.NEW_CUBE_RESTRICTION);
        // Negation goes through the optimizer, so the result need not be a NotCubeRestriction.
        return CubeRestrictionOptimizer.not(restriction);
    }

    /**
     * Creates a new restriction matching all tuples with the hierarchy at the given path.
     *
     * @param hierarchy Non null hierarchy to match.
     * @param path Non-null path on the hierarchy.
     * @return Restriction created by the factory.
     */
    static ICubeRestriction equalPath(
            @NonNull final HierarchyIdentifier hierarchy,
            @NonNull final Object... path) {

        FeatureFlagUtils.ensureFeatureEnabled(FeatureFlagUtils.Features.NEW_CUBE_RESTRICTION);
        // Creation is left to the factory, which validates the path for the equality case.
        return CubeRestrictionFactory.equalPath(hierarchy, path);
    }

    /**
     * Creates a new restriction matching a set of path values.
     *
     * @param hierarchy Hierarchy where the restriction matches.
     * @param path Arbitrary level path which may contain range level values (Collection, null).
     * @return A restriction that matches if the given hierarchy has a path contained in the given
     *     set.
     */
    static ICubeRestriction inPath(
            @NonNull final HierarchyIdentifier hierarchy,
            @NonNull final Object... path) {

        FeatureFlagUtils.ensureFeatureEnabled(FeatureFlagUtils.Features.NEW_CUBE_RESTRICTION);
        // Goes through the optimizer rather than the factory, so a path with no range value can
        // presumably come back as an equality restriction instead of the InHierarchyRestriction
        // constructor rejecting it.
        return CubeRestrictionOptimizer.inOrEqualPath(hierarchy, path);
    }

    /**
     * Returns the {@link FalseCubeRestriction} instance.
     *
     * @return A restriction that matches no query.
     */
    static ICubeRestriction falseRestriction() {
        // Shared singleton, available without the feature flag.
        return FalseCubeRestriction.FALSE_INSTANCE;
    }

    /**
     * Returns the {@link TrueCubeRestriction} instance.
     *
     * @return A restriction that matches all queries.
     */
    static ICubeRestriction trueRestriction() {
        // Shared singleton, available without the feature flag.
        return TrueCubeRestriction.TRUE_INSTANCE;
    }

    /**
     * Creates a new restriction for hierarchies of string members matching the given pattern.
     *
     * @param hierarchy Non null hierarchy to match.
     * @param path Non-null path of patterns on the hierarchy.
     * @return Restriction created by the factory.
     */
    static ICubeRestriction likePath(
            @NonNull final HierarchyIdentifier hierarchy,
            @NonNull final String... path) {

        FeatureFlagUtils.ensureFeatureEnabled(FeatureFlagUtils.Features.NEW_CUBE_RESTRICTION);
        return CubeRestrictionFactory.likePath(hierarchy, path);
    }

    /**
     * Creates a new restriction matching all tuples with the hierarchy having a lower path than
     * the given value according to {@link Comparable#compareTo}.
     *
     * @param hierarchy Non null hierarchy to match.
     * @param path Non-null path on the hierarchy.
     * @return Restriction created by the factory.
     */
    static ICubeRestriction lessPath(
            @NonNull final HierarchyIdentifier hierarchy,
            @NonNull final Object... path) {

        FeatureFlagUtils.ensureFeatureEnabled(FeatureFlagUtils.Features.NEW_CUBE_RESTRICTION);
        return CubeRestrictionFactory.lessPath(hierarchy, path);
    }

    /**
     * Creates a new restriction matching all tuples with the hierarchy having a lower or equal
     * path than the given value according to {@link Comparable#compareTo}.
     *
     * @param hierarchy Non null hierarchy to match.
     * @param path Non-null path on the hierarchy.
     * @return Restriction created by the factory.
     */
    static ICubeRestriction lessOrEqualPath(
            @NonNull final HierarchyIdentifier hierarchy,
            @NonNull final Object... path) {

        FeatureFlagUtils.ensureFeatureEnabled(FeatureFlagUtils.Features.NEW_CUBE_RESTRICTION);
        return CubeRestrictionFactory.lessOrEqualPath(hierarchy, path);
    }

    /**
     * Creates a new restriction matching all tuples with the hierarchy having as path a value
     * greater than the given value according to {@link Comparable#compareTo}.
     *
     * @param hierarchy Non null hierarchy to match.
     * @param path Non-null path on the hierarchy.
     * @return Restriction created by the factory.
     */
    static ICubeRestriction greaterPath(
            @NonNull final HierarchyIdentifier hierarchy,
            @NonNull final Object... path) {

        FeatureFlagUtils.ensureFeatureEnabled(FeatureFlagUtils.Features.NEW_CUBE_RESTRICTION);
        return CubeRestrictionFactory.greaterPath(hierarchy, path);
    }

    /**
     * Creates a new restriction matching all tuples with the hierarchy having as path a value
     * greater than or equal to the given value according to {@link Comparable#compareTo}.
     *
     * @param hierarchy Non null hierarchy to match.
     * @param path Non-null path on the hierarchy.
     * @return Restriction created by the factory.
     */
    static ICubeRestriction greaterOrEqualPath(
            @NonNull final HierarchyIdentifier hierarchy,
            @NonNull final Object... path) {

        FeatureFlagUtils.ensureFeatureEnabled(FeatureFlagUtils.Features.NEW_CUBE_RESTRICTION);
        // The resulting restriction only accepts a one-level path, optionally preceded by
        // "AllMember", and with no null or Collection values.
        return CubeRestrictionFactory.greaterOrEqualPath(hierarchy, path);
    }
}
