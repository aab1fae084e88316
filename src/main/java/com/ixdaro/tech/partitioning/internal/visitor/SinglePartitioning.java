package com.ixdaro.tech.partitioning.internal.visitor;

import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.core.internal.trove.impl.QIntIntHashMap;
import com.ixdaro.tech.core.internal.trove.impl.QIntSingletonSet;
import com.ixdaro.tech.core.internal.util.ArrayUtil;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;
import com.ixdaro.tech.partitioning.api.function.IntIntFunction;
import com.ixdaro.tech.partitioning.internal.IFieldNameSupplier;
import com.ixdaro.tech.partitioning.internal.IPartitioning;
import com.ixdaro.tech.partitioning.internal.impl.AdaptivePartitioning;
import com.ixdaro.tech.partitioning.internal.impl.CartesianProductPartitioning;
import com.ixdaro.tech.partitioning.internal.impl.ConstantPartitioning;
import com.ixdaro.tech.partitioning.internal.impl.HierarchicalPartitioning;
import com.ixdaro.tech.partitioning.internal.impl.MultipleFieldsModuloPartitioning;
import com.ixdaro.tech.partitioning.internal.impl.PositionToStringFieldSupplier;

import gnu.trove.map.TIntIntMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.concurrent.atomic.LongAccumulator;
import java.util.stream.IntStream;

import lombok.Getter;

/**
 * {@link IPartitioning} based on a single field and a partitioning function.
 */
public class SinglePartitioning implements IPartitioning {
    /** Serial version UID. */
    private static final long serialVersionUID = 1L;

    /** The field on which we partition. */
    @Getter
    protected final int field;

    /** The function used for partitioning the field. */
    protected final IntIntFunction partitioner;

    /** The maximum partition id created so far. */
    protected final LongAccumulator maxId = new LongAccumulator(Long::max, -1);

    /**
     * Constructor.
     *
     * @param field the partitioned field
     * @param partitioner the partitioning function used on the field
     */
    public SinglePartitioning(int field, IntIntFunction partitioner) {
        // No null check is made on the partitioner, yet most methods dereference it; only hashCode
        // and equals tolerate a null partitioner.
        this.field = field;
        this.partitioner = partitioner;
    }

    @Override
    public int getCardinality() {
        // The cardinality is entirely that of the function; the field plays no part.
        return partitioner.getCardinality();
    }

    @Override
    public int getMaxPartitionId() {
        // Stays -1 until some id has been mapped. The long accumulator is narrowed to int, which
        // holds because ids come from an int-returning function.
        return (int) maxId.get();
    }

    /**
     * @param coordinate the coordinate to compute with this partitioner
     * @return the mapped partition id
     */
    protected int getOrMapPartitionId(int coordinate) {
        // Every mapping, including lookups done for queries, raises maxId, so maxId records the
        // largest id ever produced rather than the largest holding data.
        final int id = partitioner.compute(coordinate);
        // LongAccumulator makes this safe under concurrent record insertion without locking; the
        // max is order-independent, so racing calls agree on the final value.
        maxId.accumulate(id);
        return id;
    }

    /**
     * @param otherFunction the function on which this partitioner is computed
     * @param otherId the value for which we compute this partitioning function
     * @return the resulting mapped partition id
     */
    protected int getOrMapPartitionId(IntIntFunction otherFunction, int otherId) {
        // The result is computed from the other function's id, not from a raw field value, and
        // still feeds maxId.
        final int id = partitioner.compute(otherFunction, otherId);
        maxId.accumulate(id);
        return id;
    }

    @Override
    public <T> T accept(IPartitioningVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public int getPartitionId(IPositionalReader recordReader) {
        return getOrMapPartitionId(recordReader.readInt(this.field));
    }

    /**
     * @param other the implying partitioning
     * @param fieldMapping the field mapping towards this partitioning
     * @param otherPartitionId the partition id in {@code other}
     * @return the implied partition id in this partitioning
     */
    protected int getPartitionId(
            final HierarchicalPartitioning other,
            final TIntIntMap fieldMapping,
            final int otherPartitionId) {
        // Hierarchical partitioning fetches functions per partition id, because its
        // sub-partitionings can differ between partitions, unlike the modulo and cartesian
        // variants below.
        final int[] otherFields = other.getPartitioningFields();
        final IntIntFunction[] otherFunctions = other.getPartitioningFunctions(otherPartitionId);
        final int[] otherCoordinates = other.getPartitionCoordinates(otherPartitionId);
        return getPartitionId(other, otherFields, otherFunctions, otherCoordinates, fieldMapping);
    }

    /**
     * @param other the implying partitioning
     * @param fieldMapping the field mapping towards this partitioning
     * @param otherPartitionId the partition id in {@code other}
     * @return the implied partition id in this partitioning
     */
    protected int getPartitionId(
            final MultipleFieldsModuloPartitioning other,
            final TIntIntMap fieldMapping,
            final int otherPartitionId) {
        final int[] otherFields = other.getPartitioningFields();
        final IntIntFunction[] otherFunctions = other.getPartitioningFunctions();
        final int[] otherCoordinates = other.getPartitionCoordinates(otherPartitionId);
        return getPartitionId(other, otherFields, otherFunctions, otherCoordinates, fieldMapping);
    }

    /**
     * @param other the implying partitioning
     * @param fieldMapping the field mapping towards this partitioning
     * @param otherPartitionId the partition id in {@code other}
     * @return the implied partition id in this partitioning
     */
    protected int getPartitionId(
            final CartesianProductPartitioning other,
            final TIntIntMap fieldMapping,
            final int otherPartitionId) {
        final int[] otherFields = other.getPartitioningFields();
        final IntIntFunction[] otherFunctions = other.getPartitioningFunctions();
        final int[] otherCoordinates = other.getPartitionCoordinates(otherPartitionId);
        return getPartitionId(other, otherFields, otherFunctions, otherCoordinates, fieldMapping);
    }

    /**
     * Computes the partition id from the first field of {@code other} that implies this partitioning.
     *
     * @param other the implying partitioning
     * @param otherFields the partitioning fields of {@code other}
     * @param otherFunctions the partitioning functions of {@code other}
     * @param otherCoordinates the coordinates of the partition in {@code other}
     * @param fieldMapping the field mapping towards this partitioning
     * @return the implied partition id in this partitioning
     * @throws IllegalArgumentException if no field of {@code other} implies this partitioning
     */
    protected int getPartitionId(
            final IPartitioning other,
            final int[] otherFields,
            final IntIntFunction[] otherFunctions,
            final int[] otherCoordinates,
            final TIntIntMap fieldMapping) {
        // The first implying field wins; if several fields imply this one, their ids are assumed
        // to agree, so the scan order does not change the result.
        for (int i = 0; i < otherFields.length; i++) {
            if (isImpliedBy(otherFunctions[i], otherFields[i], fieldMapping)) {
                return getOrMapPartitionId(otherFunctions[i], otherCoordinates[i]);
            }
        }
        // Callers are expected to have checked implication beforehand, so reaching here signals a
        // mismatch between checker and retriever.
        throw new IllegalArgumentException(
                "This partitioning " + this + " is not implied by " + other);
    }

    /**
     * @param other the implying partitioning
     * @param fieldMapping the field mapping towards this partitioning
     * @param otherPartitionId the partition id in {@code other}
     * @return the implied partition id in this partitioning
     */
    protected int getPartitionId(
            final SinglePartitioning other,
            final TIntIntMap fieldMapping,
            final int otherPartitionId) {
        // The field mapping is not consulted here; implication is assumed to have been checked
        // already by SinglePartitioningImplicationChecker.
        final IntIntFunction otherFunc = other.getPartitioningFunction();
        return getOrMapPartitionId(otherFunc, otherPartitionId);
    }

    /**
     * @param otherPartitioner the partitioning function of the other field
     * @param otherField the other field
     * @param fieldMapping the field mapping towards this partitioning
     * @return whether this partitioning is implied by partitioning {@code otherField} with
     *     {@code otherPartitioner}
     */
    protected boolean isImpliedBy(
            final IntIntFunction otherPartitioner,
            final int otherField,
            final TIntIntMap fieldMapping) {
        // containsKey is tested first because TIntIntMap.get returns the map's no-entry value for
        // missing keys, which could otherwise be compared to field by mistake.
        return fieldMapping.containsKey(otherField)
                && fieldMapping.get(otherField) == field
                && partitioner.isFunctionOf(otherPartitioner);
    }

    @Override
    public int[] getPartitioningFields() {
        return new int[] {this.field};
    }

    public IntIntFunction getPartitioningFunction() {
        return this.partitioner;
    }

    @Override
    public boolean canSkipPartitions(int[] fields) {
        return ArrayUtil.contains(fields, this.field);
    }

    @Override
    public boolean isPartitionedByValue(int field) {
        // Only an invertible function lets a partition id stand for one exact field value.
        return this.field == field && partitioner.isInvertible();
    }

    @Override
    public TIntIntMap getPartitionedByValueMap(int partitionNumber) {
        final TIntIntMap result = new QIntIntHashMap();
        // For a non-invertible function the map is returned empty, not null, so callers can
        // iterate it unconditionally.
        if (partitioner.isInvertible()) {
            result.put(this.field, partitioner.inverse(partitionNumber));
        }
        return result;
    }

    @Override
    public TIntSet getPossiblePartitionIds(int[] fields, int[] values) {
        final int pid;
        // With a single field the value is taken positionally without checking that it is this
        // partitioning's field.
        if (fields.length == 1) {
            pid = getOrMapPartitionId(values[0]);
        } else {
            // Throws when this partitioning's field is absent from a multi-field query.
            final int fieldPosition = ArrayUtil.indexOfOrThrow(fields, this.field);
            pid = getOrMapPartitionId(values[fieldPosition]);
        }
        // Exactly one partition can match a given field value, so the result is always a
        // singleton.
        return new QIntSingletonSet(pid);
    }

    @Override
    public int[] canBeReduced(int[] fields) {
        // The fields.length check only short-circuits; contains on an empty array would also be
        // false.
        return (fields.length != 0 && ArrayUtil.contains(fields, field)) ? new int[] {field} : new int[0];
    }

    @Override
    public IPartitioning createReducedPartitioning(int[] selectedFields) {
        // Without its field no partitioning can be kept, so everything collapses to the single
        // constant partition.
        return (selectedFields.length != 0 && ArrayUtil.contains(selectedFields, this.field))
                ? new SinglePartitioning(this.field, partitioner)
                : ConstantPartitioning.INSTANCE;
    }

    @Override
    public SinglePartitioning translate(TIntIntMap fieldMapping) {
        // A missing key yields the map's no-entry value; the assert expects that to be negative
        // and is active only with assertions enabled.
        final int translatedField = fieldMapping.get(this.field);
        assert translatedField >= 0 : "Translating to unknown field: " + this.field;
        // Translation keeps the same function instance, so translated copies share its state.
        return new SinglePartitioning(translatedField, partitioner);
    }

    @Override
    public String toHumanString(IFieldNameSupplier store) {
        return partitioner.toHumanString(store.apply(field));
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hash and equality ignore maxId, so two instances with different mapping history are
        // equal.
        result = prime * result + field;
        result = prime * result + ((partitioner == null) ? 0 : partitioner.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // An exact class comparison keeps subclasses from comparing equal to this class,
        // preserving symmetry.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final SinglePartitioning other = (SinglePartitioning) obj;
        if (field != other.field) {
            return false;
        }
        if (partitioner == null) {
            if (other.partitioner != null) {
                return false;
            }
        } else if (!partitioner.equals(other.partitioner)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName()
                + " {"
                + toHumanString(PositionToStringFieldSupplier.INSTANCE)
                + "}";
    }

    /**
     * Checks whether this partitioning implies another {@link SinglePartitioning}.
     */
    public static class SinglePartitioningImplicationChecker
            extends APartitioningImplicationChecker<SinglePartitioning> {

        /**
         * Creates a new checker that compares {@code impliedPartitioning} to this partitioning.
         *
         * @param impliedPartitioning the {@link SinglePartitioning} to compare with
         *     this partitioning
         * @param fieldMapping the {@link TIntIntMap field mapping} for the
         *     {@code impliedPartitioning}
         */
        public SinglePartitioningImplicationChecker(
                final SinglePartitioning impliedPartitioning,
                final TIntIntMap fieldMapping) {
            super(impliedPartitioning, fieldMapping);
        }

        @Override
        public Boolean visit(final ConstantPartitioning partitioning) {
            // A constant partitioning never implies a single field partitioning
            return false;
        }

        @Override
        public Boolean visit(final SinglePartitioning partitioning) {
            // A SinglePartitioning always has exactly one field, so index 0 is that field.
            return impliedPartitioning.isImpliedBy(
                    partitioning.getPartitioningFunction(),
                    partitioning.getPartitioningFields()[0],
                    fieldMapping);
        }

        @Override
        public Boolean visit(final CartesianProductPartitioning partitioning) {
            final int[] otherFields = partitioning.getPartitioningFields();
            final IntIntFunction[] otherFuncs = partitioning.getPartitioningFunctions();
            // Implied when any single component implies it, matching the retrieval scan in
            // getPartitionId.
            for (int i = 0; i < otherFields.length; i++) {
                if (impliedPartitioning.isImpliedBy(otherFuncs[i], otherFields[i], fieldMapping)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public Boolean visit(final HierarchicalPartitioning partitioning) {
            return partitioning.canImplySinglePartitioning(
                    impliedPartitioning.field,
                    impliedPartitioning.partitioner,
                    fieldMapping);
        }

        @Override
        public Boolean visit(final MultipleFieldsModuloPartitioning partitioning) {
            return partitioning.canImplySinglePartitioning(
                    impliedPartitioning.field,
                    impliedPartitioning.partitioner,
                    fieldMapping);
        }
    }

    /**
     * Finds the partition of the {@link SinglePartitioning} that is implied by a {@link IPartitioning}
     * with a known partition.
     */
    public static class SinglePartitioningImpliedPartitionRetriever
            extends AImpliedPartitionRetriever<SinglePartitioning> {

        /**
         * Creates a new retriever of the partition implied in {@code impliedPartitioning}.
         *
         * @param impliedPartitioning the {@link SinglePartitioning} for which to find the implied
         *     partition
         * @param fieldMapping the {@link TIntIntMap field mapping} for the
         *     {@code impliedPartitioning}
         * @param implyingPartitionId the id of the partition that is known in {@code this}
         *     partitioning
         */
        public SinglePartitioningImpliedPartitionRetriever(
                final SinglePartitioning impliedPartitioning,
                final TIntIntMap fieldMapping,
                final int implyingPartitionId) {
            super(impliedPartitioning, fieldMapping, implyingPartitionId);
        }

        @Override
        public Integer visit(final ConstantPartitioning partitioning) {
            // Any value of the field can live in the constant's only partition, so no single
            // implied partition exists.
            return throwCannotGetImpliedPartition(partitioning);
        }

        @Override
        public Integer visit(final SinglePartitioning partitioning) {
            return impliedPartitioning.getPartitionId(
                    partitioning,
                    fieldMapping,
                    implyingPartitionId);
        }

        @Override
        public Integer visit(final CartesianProductPartitioning partitioning) {
            return impliedPartitioning.getPartitionId(
                    partitioning,
                    fieldMapping,
                    implyingPartitionId);
        }

        @Override
        public Integer visit(final HierarchicalPartitioning partitioning) {
            return impliedPartitioning.getPartitionId(
                    partitioning,
                    fieldMapping,
                    implyingPartitionId);
        }

        @Override
        public Integer visit(final MultipleFieldsModuloPartitioning partitioning) {
            return impliedPartitioning.getPartitionId(
                    partitioning,
                    fieldMapping,
                    implyingPartitionId);
        }
    }

    /**
     * Finds the set of partitions in the original {@link IPartitioning} that might contain records of
     * the {@link SinglePartitioning}'s reduced partition.
     */
    public static class SinglePartitioningOriginalPartitionSeeker
            extends AOriginalPartitionRetriever<SinglePartitioning> {

        /**
         * Creates a new {@link SinglePartitioningOriginalPartitionSeeker} that will search the original
         * {@link IPartitioning}.
         *
         * @param originalPartitioning the partitioning where to search the original partition
         * @param reducedPartitionId the id of the partition in this, the {@link SinglePartitioning
         *     reduced partition}
         */
        public SinglePartitioningOriginalPartitionSeeker(
                final SinglePartitioning originalPartitioning,
                final int reducedPartitionId) {
            super(originalPartitioning, reducedPartitionId);
        }

        @Override
        public TIntSet visit(final ConstantPartitioning partitioning) {
            // Every partition id created so far in the original partitioning
            return new TIntHashSet(
                    IntStream.rangeClosed(0, originalPartitioning.maxId.intValue()).toArray());
        }

        @Override
        public TIntSet visit(final SinglePartitioning reducedPartitioning) {
            // The reduced id is used as a field value, which matches only while the reduced
            // function maps values to themselves; this call also raises maxId.
            return originalPartitioning.getPossiblePartitionIds(
                    reducedPartitioning.getPartitioningFields(),
                    new int[] {reducedPartitionId});
        }
    }

    /**
     * Calculates the greatest common partitioning of a {@link SinglePartitioning} and another {@link
     * IPartitioning}.
     */
    public static class GcpCalculator
            extends AGreatestCommonPartitioningCalculator<SinglePartitioning> {

        /**
         * Creates a new {@link GcpCalculator} to calculate the gcp of the given {@link
         * SinglePartitioning}.
         *
         * @param partitioning the first {@link SinglePartitioning partitioning} to combine to calculate
         *     the gcp
         * @param targetFields the set of fields on which the resulting gcp must be partitioned on
         */
        public GcpCalculator(
                final SinglePartitioning partitioning,
                final TIntSet targetFields) {
            super(partitioning, targetFields);
        }

        @Override
        public IPartitioning visit(final SinglePartitioning other) {
            // A common partitioning exists only on the same field, and only if the caller still
            // wants that field; otherwise nothing is shared.
            return this.partitioning.field == other.field && targetFields.contains(other.field)
                    ? combineWithFunction(this.partitioning, other.partitioner)
                    : ConstantPartitioning.INSTANCE;
        }

        @Override
        public IPartitioning visit(final CartesianProductPartitioning other) {
            return combine(this.partitioning, other);
        }

        @Override
        public IPartitioning visit(final MultipleFieldsModuloPartitioning other) {
            return combine(this.partitioning, other);
        }

        @Override
        public IPartitioning visit(final HierarchicalPartitioning other) {
            return combine(this.partitioning, other);
        }

        @Override
        public IPartitioning visit(final AdaptivePartitioning partitioning) {
            return combine(this.partitioning, partitioning);
        }
    }

    @Override
    public AMemoryStatistic getMemoryStatistic(
            final IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
        // Reported as zero footprint: the instance holds no off-heap or chunk memory to account
        // for.
        return new DefaultMemoryStatistic.Builder()
                .withName("Partitioning")
                .withCreatorClasses(getClass())
                .withMemoryFootPrint(0, 0)
                .build();
    }
}
