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
 * Restricted-access cube restriction matching all tuples in which the given path of the hierarchy
 * is among the given values.
 */
public final class InHierarchyRestriction implements ICubeRestriction {

    @Serial
    private static final long serialVersionUID = 60100L;

    /** Hierarchy. */
    private final HierarchyIdentifier hierarchy;
    /**
     * Arbitrary level path which contains range level values (Collection, null). Serialized
     * through {@link Serializer}.
     */
    private final transient Object[] path;

    /**
     * Creates a {@link InHierarchyRestriction}.
     *
     * @param hierarchy Non null hierarchy to match.
     * @param path Arbitrary level path which contains range level values (Collection, null).
     * @throws BadArgumentException if the path is not including a range value (Collection or
     *     null).
     */
    @Deprecated(since = "6.1.0", forRemoval = true)
    @InternalApi(since = "6.1.0")
    InHierarchyRestriction(
            @NonNull final HierarchyIdentifier hierarchy,
            @NonNull final Object[] path) {
        this.hierarchy = hierarchy;
        // The path must hold at least one range value (null or Collection); otherwise it is a
        // plain equality and is rejected here.
        boolean containsRange = false;
        for (final Object value : path) {
            // The first range value is enough, e.g. {"AllMember", null} or {"AllMember",
            // List.of("A", "B")} pass, while {"AllMember", "A"} fails.
            if (value == null || value instanceof Collection) {
                containsRange = true;
                break;
            }
        }

        if (!containsRange) {
            throw new BadArgumentException(
                    "A range value is required in the path: " + Arrays.toString(path));
        }
        // The array is stored without copying, so the caller must not change it afterwards.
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
     * Path containing the range values matched by this restriction.
     *
     * @return The specific path selected.
     */
    public Object[] getPath() {
        // Returns the internal array; modifying it changes equality and hashing.
        return path;
    }

    /** Replaces this restriction by a serializable proxy, since the path is transient. */
    @Serial
    private Object writeReplace() throws ObjectStreamException {
        // A null path element is kept as null in the Serializable array; Collection elements must
        // themselves be Serializable for the stream write to succeed.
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
            // Rebuilding through the constructor re-checks that a range value is present.
            return new InHierarchyRestriction(hierarchy, path);
        }
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof InHierarchyRestriction other)) {
            return false;
        }
        // deepEquals also compares nested arrays element by element; Collection elements are
        // compared with their own equals.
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
        return "InHierarchyRestriction(hierarchy=" + getHierarchy() + ", path=" + Arrays.deepToString(getPath()) + ")";
    }
}
