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
 * Restricted-access cube restriction matching all tuples in which the given hierarchy has a level
 * path lower than the referenced one. The path holds a single level value, optionally preceded by
 * the {@code "AllMember"} value.
 *
 * <p>The comparison of these elements is done using {@link Comparable#compareTo}.
 */
public final class LessHierarchyRestriction implements ICubeRestriction {

    @Serial
    private static final long serialVersionUID = 60100L;

    /** Hierarchy. */
    private final HierarchyIdentifier hierarchy;
    /** Comparable path on a hierarchy. Serialized through {@link Serializer}. */
    private final transient Object[] path;

    /**
     * Creates a {@link LessHierarchyRestriction}.
     *
     * @param hierarchy Non null hierarchy to match.
     * @param path Path value that represents the upper bound (exclusive) of the matched paths.
     */
    @Deprecated(since = "6.1.0", forRemoval = true)
    @InternalApi(since = "6.1.0")
    LessHierarchyRestriction(
            @NonNull final HierarchyIdentifier hierarchy,
            @NonNull final Object[] path) {
        this.hierarchy = hierarchy;
        // Same shape rule as the greater-or-equal restriction: one level value, or "AllMember"
        // followed by one value.
        switch (path.length) {
            case 0 -> throw new BadArgumentException(
                    "The path cannot be empty: " + hierarchy);
            case 1 -> {}
            case 2 -> {
                if (!"AllMember".equals(path[0])) {
                    throw new BadArgumentException(
                            LessHierarchyRestriction.class.getSimpleName()
                                    + " cannot be created for more than one level.");
                }
            }
            default -> throw new BadArgumentException(
                    LessHierarchyRestriction.class.getSimpleName()
                            + " cannot be created for more than one level.");
        }
        // A strict upper bound needs a single comparable value, so null and Collection entries are
        // rejected.
        for (final Object value : path) {
            if (value == null || value instanceof Collection) {
                throw new BadArgumentException(
                        "Levels cannot contain range values. " +
                                "%s %s".formatted(hierarchy, value));
            }
        }
        // The array is kept without copying; changes made by the caller afterwards change this
        // restriction.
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
     * Path value that represents the upper bound (exclusive) of the matched paths.
     *
     * @return The specific path selected.
     */
    public Object[] getPath() {
        // Returns the internal array; callers must treat it as read-only.
        return path;
    }

    /** Replaces this restriction by a serializable proxy, since the path is transient. */
    @Serial
    private Object writeReplace() throws ObjectStreamException {
        // A path element that is not Serializable makes this copy throw an ArrayStoreException.
        return new Serializer(hierarchy, Stream.of(path).toArray(Serializable[]::new));
    }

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
            // Deserialization goes back through the constructor, so the path rules are checked
            // again.
            return new LessHierarchyRestriction(hierarchy, path);
        }
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof LessHierarchyRestriction other)) {
            return false;
        }
        return Objects.equals(getHierarchy(), other.getHierarchy())
                && Arrays.deepEquals(getPath(), other.getPath());
    }

    @Override
    public int hashCode() {
        int result = 1;
        final HierarchyIdentifier currentHierarchy = getHierarchy();
        result = result * 59 + (currentHierarchy == null ? 43 : currentHierarchy.hashCode());
        // Uses deepHashCode to match the deepEquals in equals, so equal restrictions always hash
        // alike.
        result = result * 59 + Arrays.deepHashCode(getPath());
        return result;
    }

    @Override
    public String toString() {
        return "LessHierarchyRestriction(hierarchy=" + getHierarchy() + ", path=" + Arrays.deepToString(getPath()) + ")";
    }
}
