package com.ixdaro.activepivot.core.intf.api.experimental.context.filter;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.tech.core.api.annotations.InternalApi;
import com.ixdaro.tech.core.api.exceptions.service.BadArgumentException;

import java.io.ObjectStreamException;
import java.io.Serial;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.NonNull;

/**
 * Restricted-access cube restriction matching all tuples in which the given hierarchy has a path
 * greater than or equal to the given value according to {@link Comparable#compareTo}.
 */
public final class GreaterOrEqualHierarchyRestriction implements ICubeRestriction {

    @Serial
    private static final long serialVersionUID = 60100L;

    /** Hierarchy. */
    private final HierarchyIdentifier hierarchy;
    /**
     * Comparable path on a hierarchy: a single level value, optionally preceded by the
     * {@code "AllMember"} value. Serialized through {@link Serializer}.
     */
    private final transient Object[] path;

    /**
     * Creates a {@link GreaterOrEqualHierarchyRestriction}.
     *
     * @param hierarchy Hierarchy that should be matching the restriction.
     * @param path Path value that represents the lower bound (inclusive) of the matched paths.
     */
    @Deprecated(since = "6.1.0", forRemoval = true)
    @InternalApi(since = "6.1.0")
    GreaterOrEqualHierarchyRestriction(
            @NonNull final HierarchyIdentifier hierarchy,
            @NonNull final Object[] path) {
        this.hierarchy = hierarchy;
        // Only a one-level path is accepted; a two-element path is tolerated only when its first
        // element is the "AllMember" value, e.g. {"AllMember", 2020} passes but {2020, 5} is
        // rejected.
        switch (path.length) {
            case 0 -> throw new BadArgumentException(
                    "The path cannot be empty: " + hierarchy);
            case 1 -> {}
            case 2 -> {
                if (!"AllMember".equals(path[0])) {
                    throw new BadArgumentException(
                            GreaterOrEqualHierarchyRestriction.class.getSimpleName()
                                    + " cannot be created for more than one level.");
                }
            }
            default -> throw new BadArgumentException(
                    GreaterOrEqualHierarchyRestriction.class.getSimpleName()
                            + " cannot be created for more than one level.");
        }
        // Range values (null or a Collection) are rejected because a lower bound must be a single
        // comparable value; such paths belong to InHierarchyRestriction.
        for (final Object value : path) {
            if (value == null || value instanceof Collection) {
                throw new BadArgumentException(
                        "Levels cannot contain range values. " +
                                "%s %s".formatted(hierarchy, value));
            }
        }
        // The caller's array is kept as is, not copied, so later changes to it show through
        // getPath, equals and hashCode.
        this.path = path;
    }

    /**
     * Hierarchy on which the restriction applies.
     *
     * @return The hierarchy.
     */
    public HierarchyIdentifier getHierarchy() {
        return hierarchy;
    }

    /**
     * Path value that represents the lower bound (inclusive) of the matched paths.
     *
     * @return The specific path selected.
     */
    public Object[] getPath() {
        // Returns the internal array itself; callers must not modify it, since equality and
        // hashing depend on its content.
        return path;
    }

    /** Replaces this restriction by a serializable proxy, since the path is transient. */
    @Serial
    private Object writeReplace() throws ObjectStreamException {
        // Each path element must be Serializable, otherwise the array copy fails with an
        // ArrayStoreException during serialization.
        return new Serializer(hierarchy, Stream.of(path).toArray(Serializable[]::new));
    }

    /**
     * Serialization proxy carrying the hierarchy and the path as a Serializable array, since the
     * path field is transient.
     */
    @AllArgsConstructor
    private static final class Serializer implements Serializable {

        @Serial
        private static final long serialVersionUID = 60100L;

        @NonNull
        private HierarchyIdentifier hierarchy;
        @NonNull
        private Serializable[] path;

        @Serial
        private Object readResolve() throws ObjectStreamException {
            // Going back through the constructor re-runs the path checks, so a stream carrying an
            // invalid path fails instead of producing an invalid restriction.
            return new GreaterOrEqualHierarchyRestriction(hierarchy, path);
        }
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof GreaterOrEqualHierarchyRestriction other)) {
            return false;
        }
        // Paths are compared deeply, so two restrictions built from distinct but equal arrays are
        // equal.
        return Objects.equals(getHierarchy(), other.getHierarchy())
                && Arrays.deepEquals(getPath(), other.getPath());
    }

    @Override
    public int hashCode() {
        int result = 1;
        final HierarchyIdentifier currentHierarchy = getHierarchy();
        result = result * 59 + (currentHierarchy == null ? 43 : currentHierarchy.hashCode());
        result = result * 59 + Arrays.deepHashCode(getPath());
        return result;
    }

    @Override
    public String toString() {
        return "GreaterOrEqualHierarchyRestriction(hierarchy=" + getHierarchy() + ", path="
                + Arrays.deepToString(getPath()) + ")";
    }
}
