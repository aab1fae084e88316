package com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.util.SerializationUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Comparator;
import java.util.List;

import lombok.RequiredArgsConstructor;

/**
 * Serializable member {@link Comparator comparator} that is based on the level comparators of a
 * hierarchy, but will also handle parent-children relationships correctly.
 *
 */
final class HierarchyComparator implements Comparator<Object>, Serializable {

    @java.io.Serial
    private static final long serialVersionUID = 60_101L;

    /**
     * One comparator per level, indexed by depth; an element is compared on at most
     * comparators.length levels.
     */
    protected final Comparator<Object>[] comparators;
    protected final IHierarchyInfo hierarchy;
    /**
     * Zero-based position of this hierarchy in a location, taken as the hierarchy ordinal minus
     * one.
     */
    protected final int hierarchyIdx;

    public HierarchyComparator(
            final IHierarchyInfo hierarchy, final List<? extends ILevelInfo> levels) {
        // The ordinal is reduced by one, so the hierarchy with ordinal 1 reads location
        // coordinates at index 0.
        this(hierarchy, hierarchy.getOrdinal() - 1,
                levels.stream().map(ILevelInfo::getComparator).<Comparator<Object>>toArray(Comparator[]::new));
    }

    /**
     * Full constructor, also used for Externalization.
     *
     * @param hierarchy Underlying hierarchy for the comparator
     * @param hierarchyIdx Index of the hierarchy for the comparator
     * @param comparators Level comparators for each level of the hierarchy
     */
    private HierarchyComparator(
            final IHierarchyInfo hierarchy,
            final int hierarchyIdx,
            final Comparator<Object>[] comparators) {
        this.hierarchy = hierarchy;
        this.hierarchyIdx = hierarchyIdx;
        this.comparators = comparators;
    }

    @Override
    public int compare(final Object o1, final Object o2) {
        // Depths are computed once up front, because a member's depth stays fixed while the loop
        // walks its levels.
        final var o1Depth = getDepth(o1);
        final var o2Depth = getDepth(o2);
        for (int i = 0; i < this.comparators.length; i++) {
            // For a member deeper than i this reads its ancestor at depth i, so both elements are
            // compared level by level along a common prefix.
            final var value1 = getValue(o1, i);
            final var value2 = getValue(o2, i);
            final var result = this.comparators[i].compare(value1, value2);
            // First iterate over the levels in order
            if (result != 0) {
                return result;
            } else {
                // If o1 and o2 have the same prefix and one of them stops at this depth,
                // then the deeper one is always smaller.
                if (o1Depth == i || o2Depth == i) {
                    // We then compare the depths in reverse order so that:
                    // HierarchyComparer(/A/B) < HierarchyComparer(/A)
                    return Integer.compare(o2Depth, o1Depth);
                }
            }
        }
        // Reached only when both elements run through every level with equal values, which means
        // they are equal.
        return 0;
    }

    /**
     * Gets the comparator of the <b>i<sup>th</sup></b> level of the hierarchy.
     *
     * @param i index of the level of the hierarchy
     *
     * @return a {@link Comparator} that compares two level members of {@link #hierarchy}.
     */
    public Comparator<Object> getLevelComparator(final int i) {
        return this.comparators[i];
    }

    /**
     * Returns the zero-based depth of the deepest level that the element fills; it throws for any
     * other element type, including null.
     */
    public int getDepth(final Object o) {
        if (o instanceof IAxisMember member) {
            return member.getDepth();
        } else if (o instanceof ILocation location) {
            // Location level depths count from one, so a location filled down to its first level
            // returns depth 0.
            return location.getLevelDepth(hierarchyIdx) - 1;
        } else if (o instanceof Object[] objects) {
            // An array path of length 3 returns depth 2; an empty array returns -1.
            return objects.length - 1;
        }
        throw new IxdaRoRuntimeException(String.valueOf(o));
    }

    public Object getValue(final Object o, final int depth) {
        return getValue(o, hierarchyIdx, depth);
    }

    /** @return The value of the element for the provided depth. */
    public static Object getValue(Object o, final int hierarchyIdx, final int depth) {
        if (o instanceof IAxisMember member) {
            // Walks up the parents until it reaches the requested depth. If depth is at or below
            // the member's own depth, the loop does not run.
            for (; member.getDepth() > depth; member = member.getParent()) {
            }
            return member.getDiscriminator();
        } else if (o instanceof ILocation location) {
            return location.getCoordinate(hierarchyIdx, depth);
        } else if (o instanceof Object[] objects) {
            // Throws ArrayIndexOutOfBoundsException when the path is shorter than depth + 1.
            return objects[depth];
        }
        throw new IxdaRoRuntimeException(String.valueOf(o));
    }

    /**
     * @param levelIdx The index of the level.
     *
     * @return a comparator comparing members of this hierarchy at the given level.
     */
    public Comparator<Object> createLevelComparator(final int levelIdx) {
        // The returned comparator does not keep this instance; it holds only the indexes and the
        // level comparator.
        return new LevelComparator(this.hierarchyIdx, levelIdx, this.comparators[levelIdx]);
    }

    /**
     * Comparator that compares objects of a given level of a given hierarchy.
     */
    @RequiredArgsConstructor
    public static final class LevelComparator implements Comparator<Object> {
        protected final int hierIdx;
        protected final int levelIdx;
        protected final Comparator<Object> underlyingComparator;

        @Override
        public int compare(final Object o1, final Object o2) {
            return this.underlyingComparator.compare(
                    getValue(o1, hierIdx, levelIdx),
                    getValue(o2, hierIdx, levelIdx));
        }
    }

    @java.io.Serial
    Object writeReplace() throws ObjectStreamException {
        // Serialization writes a Serializer in place of this object, so the non-public full
        // constructor rebuilds the comparator on reading.
        return new Serializer(this);
    }

    private static class Serializer implements Externalizable {
        private HierarchyComparator hierarchyComparator;

        /**
         * Externalizable requires a public no-argument constructor to create the instance before
         * readExternal runs.
         */
        public Serializer() {
        }

        Serializer(final HierarchyComparator hierarchyComparator) {
            this.hierarchyComparator = hierarchyComparator;
        }

        @Override
        public void writeExternal(final ObjectOutput out) throws IOException {
            // The field order here must match the read order in readExternal.
            out.writeObject(this.hierarchyComparator.hierarchy);
            out.writeInt(this.hierarchyComparator.hierarchyIdx);
            SerializationUtil.writeExternalObjectArray(out, this.hierarchyComparator.comparators);
        }

        @Override
        public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
            final var hierarchyInfo = (IHierarchyInfo) in.readObject();
            final var hierarchyIndex = in.readInt();
            final Comparator<Object>[] comparators =
                    (Comparator<Object>[]) SerializationUtil.readExternalObjectArray(in);
            this.hierarchyComparator =
                    new HierarchyComparator(hierarchyInfo, hierarchyIndex, comparators);
        }

        @java.io.Serial
        public Object readResolve() {
            // Deserialization hands back the rebuilt HierarchyComparator, not the Serializer.
            return this.hierarchyComparator;
        }
    }
}
