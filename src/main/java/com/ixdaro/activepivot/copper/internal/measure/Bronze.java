package com.ixdaro.activepivot.copper.internal.measure;

import com.ixdaro.activepivot.copper.api.CopperMeasure;
import com.ixdaro.activepivot.copper.api.MultiLevelHierarchyBuilder;
import com.ixdaro.activepivot.copper.private_.measure.AlternateHierarchyMeasure;
import com.ixdaro.activepivot.copper.private_.measure.CopyMeasure;
import com.ixdaro.activepivot.copper.private_.pivot.hierarchy.UnamedCopperHierarchyBuilder;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.copper.CopperHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.internal.copper.measure.IInternalCopperMeasure;
import com.ixdaro.activepivot.core.intf.internal.copper.pivot.hierarchy.IInternalCopperHierarchy;
import com.ixdaro.tech.core.api.util.IPair;
import com.ixdaro.tech.core.api.util.Pair;
import com.ixdaro.tech.core.internal.util.SerializationUtil;

import jakarta.annotation.Nullable;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * Measures and hierarchies built directly on internal implementations rather than on copper operations.
 */
public final class Bronze {

    /**
     * Creates a builder for a copper hierarchy indexed by name.
     *
     * @param dimensionName The name of the dimension of this hierarchy.
     * @param hierarchyName The name of the hierarchy.
     * @return a builder to configure the hierarchy.
     */
    public static MultiLevelHierarchyBuilder.SelectHierarchyType newIndexedHierarchy(
            String dimensionName,
            String hierarchyName) {
        // Indexing the hierarchy by name before naming it is the order this builder exposes; the
        // returned stage then chooses the hierarchy type.
        return new UnamedCopperHierarchyBuilder().indexByName().withName(dimensionName, hierarchyName);
    }

    /**
     * Creates a copy of an underlying measure, read at the given source coordinates.
     *
     * @param underlying       a measure that is going to be used with a new source coordinate
     * @param source           the source coordinate
     * @param memberNames      the names of the members to copy
     * @param targetScope      a filter on target coordinates to only copy matching leaves. If null, copy everything.
     * @return a new copy measure
     */
    public static CopperMeasure copy(
            CopperMeasure underlying,
            CopyReadCoordinates source,
            Set<String> memberNames,
            @Nullable ICubeFilter targetScope
    ) {
        // The two nulls are left unset for this factory; only the underlying measure, the source,
        // the member names and the optional target scope are supplied.
        return CopyMeasure.Factory.INSTANCE.create(
                (IInternalCopperMeasure) underlying,
                null,
                null,
                source,
                memberNames,
                targetScope);
    }

    /**
     * Returns a measure resulting from the application of an underlying measure on an alternate hierarchy. The
     * hierarchy is defined in a Hierarchy table named by {@code hierarchyTable}.
     *
     * @param underlyingMeasure       the measure that will be evaluated on the alternate hierarchy.
     * @param alternateHierarchy      the hierarchy the underlying measure will be evaluated on.
     * @param hierarchyTable          the hierarchy table.
     * @param levelFields             the field names of the levels in the Hierarchy table.
     * @param consolidationFactorFields the name of the consolidation factor columns in the Hierarchy table.
     * @param memberMode              defines if shared members are broadcast along standard members.
     * @return the measure with the hierarchy computed.
     */
    public static CopperMeasure alternateHierarchyMeasure(
            CopperMeasure underlyingMeasure,
            CopperHierarchy alternateHierarchy,
            String hierarchyTable,
            List<String> levelFields,
            List<String> consolidationFactorFields,
            MemberMode memberMode
    ) {
        // As in copy, the two nulls are left unset and the remaining arguments are forwarded
        // unchanged.
        return AlternateHierarchyMeasure.Factory.INSTANCE.create(
                (IInternalCopperMeasure) underlyingMeasure,
                null,
                null,
                (IInternalCopperHierarchy) alternateHierarchy,
                hierarchyTable,
                levelFields,
                consolidationFactorFields,
                memberMode);
    }

    /**
     * Describes a set of source coordinates for
     * {@link Bronze#copy(CopperMeasure, CopyReadCoordinates, Set, ICubeFilter)}.
     *
     * @param paths
     *         map a coordinate (represented by an array of Object) for each hierarchy
     *
     * @see Bronze#copy(CopperMeasure, CopyReadCoordinates, Set, ICubeFilter)
     */
    public record CopyReadCoordinates(Map<HierarchyIdentifier, Object[]> paths) {

        public static CopyReadCoordinatesBuilder builder() {
            return new CopyReadCoordinatesBuilder();
        }

        public static final class CopyReadCoordinatesBuilder {

            private final Map<HierarchyIdentifier, Object[]> paths = new HashMap<>();

            private CopyReadCoordinatesBuilder() {
            }

            /**
             * Only one coordinate can be given per hierarchy: a second call for the same
             * identifier throws instead of overwriting the first.
             */
            public CopyReadCoordinatesBuilder withCoordinate(
                    CopperHierarchy hierarchy,
                    Object... memberPath
            ) {
                // The member path varargs array is stored as given, so the caller should not
                // change it afterwards.
                if (null != this.paths.putIfAbsent(
                        ((IInternalCopperHierarchy) hierarchy).getIdentifier(),
                        memberPath)) {
                    throw new IllegalStateException("Duplicate key for hierarchy " + hierarchy);
                }
                return this;
            }

            public CopyReadCoordinates build() {
                // Map.copyOf makes the built coordinates immutable and independent of later
                // builder calls; it rejects null keys and null values.
                return new CopyReadCoordinates(Map.copyOf(paths));
            }
        }
    }

    @Value
    @AllArgsConstructor(access = AccessLevel.PRIVATE)
    @SuppressWarnings({"serial", "java:S1948"})
    public static final class MemberPath implements Serializable {

        // MemberPath is serialized through Serializer, so its stream form is the externalized path
        // array, not the default field layout.
        private static final long serialVersionUID = 60_101L;

        private final Object[] path;

        /**
         * Returns an instance of this class aimed at replacing a member path.
         *
         * @param path the member nodes defining the path.
         * @return the path
         */
        public static MemberPath of(Object... path) {
            return new MemberPath(path);
        }

        /**
         * @return a proxy that may be serialized instead of the instance.
         * @throws ObjectStreamException if an error occurs during serialization.
         */
        Object writeReplace() throws ObjectStreamException {
            // Serialization swaps this instance for a Serializer, which writes only the path
            // array.
            return new Serializer(this);
        }

        /**
         * Serialized form of a {@link MemberPath}, which simply contains an array of objects: the path.
         **/
        private static class Serializer implements Externalizable {

            MemberPath memberPath;

            /**
             * Externalizable needs a public no-arg constructor; readExternal then fills
             * memberPath.
             */
            public Serializer() {
                // required by the Externalizable contract
            }

            Serializer(MemberPath memberPath) {
                this.memberPath = memberPath;
            }

            /**
             * @return the actual instance to use in place of the current instance.
             * @throws ObjectStreamException if an error occurs during deserialization.
             */
            Object readResolve() throws ObjectStreamException {
                // Deserialization gives back the rebuilt MemberPath, not the Serializer proxy.
                return this.memberPath;
            }

            @Override
            public void writeExternal(final ObjectOutput out) throws IOException {
                SerializationUtil.writeExternalObjectArray(out, this.memberPath.path);
            }

            @Override
            public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
                final Object[] path = SerializationUtil.readExternalObjectArray(in);
                this.memberPath = new MemberPath(path);
            }
        }
    }

    /**
     * Describes a set of coordinates for {@link CopyMeasure}.
     *
     * @param paths a mapping describing one or several coordinates in targets for one member path in source.
     *              A target coordinate is defined by an {@link IAxisMember}.
     *
     * @see CopyMeasure
     */
    @SuppressWarnings("java:S1948")
    public record CopyCoordinates(Map<IAxisMember, Set<IAxisMember>> paths)
            implements Serializable {

        private static final long serialVersionUID = 60_101L;

        public static CopyCoordinatesBuilder builder() {
            return new CopyCoordinatesBuilder();
        }

        /**
         * Each entry becomes (source object path, list of target object paths). Entry order
         * follows the HashMap, so it is not stable.
         */
        public ArrayList<IPair<Object[], ArrayList<Object[]>>> toListOfPairs() {
            return this.paths
                    .entrySet()
                    .stream()
                    .map(pair ->
                            new Pair<>(
                                    pair.getKey().getObjectPath(),
                                    pair.getValue()
                                            .stream()
                                            .map(IAxisMember::getObjectPath)
                                            .collect(Collectors.toCollection(ArrayList::new))))
                    .collect(Collectors.toCollection(ArrayList::new));
        }

        public static final class CopyCoordinatesBuilder {

            private final Map<IAxisMember, Set<IAxisMember>> paths = new HashMap<>();

            private CopyCoordinatesBuilder() {
            }

            public CopyCoordinatesBuilder singleCopy(
                    IAxisMember sourceMemberPath,
                    IAxisMember targetMemberPath) {
                return multipleCopies(sourceMemberPath, Set.of(targetMemberPath));
            }

            public CopyCoordinatesBuilder multipleCopies(
                    IAxisMember sourceMemberPath,
                    Set<IAxisMember> targetMemberPaths) {
                // The same source member cannot be registered twice, even with different targets.
                if (paths.keySet().stream().anyMatch(path -> Objects.equals(path, sourceMemberPath))) {
                    throw new IllegalArgumentException(
                            "Cannot define 2 times the same source member path: " + sourceMemberPath);
                }
                // Wrapping each member with Arrays::asList and counting the distinct ones detects
                // targets that the set alone does not treat as equal.
                if (targetMemberPaths.stream().map(Arrays::asList).distinct().count() != targetMemberPaths.size()) {
                    throw new IllegalArgumentException(
                            "Cannot define 2 times the same target member path: "
                                    + targetMemberPaths.stream().map(Object::toString)
                                    .collect(Collectors.joining(", ")));
                }
                // A target may belong to only one source, so the search covers every source
                // registered so far.
                for (IAxisMember targetMemberPath : targetMemberPaths)
                    for (Map.Entry<IAxisMember, Set<IAxisMember>> pair : paths.entrySet()) {
                        for (IAxisMember existingTargetPath : pair.getValue()) {
                            if (Objects.equals(existingTargetPath, targetMemberPath)) {
                                throw new IllegalArgumentException(
                                        "Cannot define 2 times the same target member path on several source member paths."
                                                + " targetMemberPath=" + targetMemberPath
                                                + ", existing sourceMemberPath= " + pair.getKey()
                                                + ", new sourceMemberPath=" + sourceMemberPath);
                            }
                        }
                    }
                // An empty target set registers nothing, so that source can still be defined in a
                // later call.
                if (!targetMemberPaths.isEmpty()) {
                    paths.put(sourceMemberPath, targetMemberPaths);
                }
                return this;
            }

            public CopyCoordinates build() {
                // The builder's own map is passed without a copy, so calls made after build also
                // change the built coordinates.
                return new CopyCoordinates(paths);
            }
        }
    }

    // <editor-fold desc="Sub Types">

    /**
     * Describes the mode of the members used by
     * {@link Bronze#alternateHierarchyMeasure(CopperMeasure, CopperHierarchy, String, List, List, MemberMode) alternateHierarchyMeasure}.
     */
    public enum MemberMode {

        SHARED_ONLY,
        SHARED_AND_STANDARD

    }
    // </editor-fold>

}
