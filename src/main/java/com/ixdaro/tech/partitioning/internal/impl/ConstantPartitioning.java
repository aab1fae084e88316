/*
 * Places every record in one partition, numbered 0, through a single shared instance, and keeps
 * that instance on deserialization by returning INSTANCE from readResolve. Because there are no
 * partitioning fields, field-based queries give empty, false or unchanged answers: reduction and
 * translation return the same object, and value lookups are empty or unsupported. The nested
 * visitor classes apply the same rule when this partitioning meets another partitioning. The
 * implication checker answers true, the implied retriever returns partition 0, the original
 * retriever maps back to the set {0}, and the greatest-common calculator yields INSTANCE.
 */
package com.ixdaro.tech.partitioning.internal.impl;

import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.core.internal.trove.impl.QIntIntHashMap;
import com.ixdaro.tech.core.internal.trove.impl.QIntSingletonSet;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;
import com.ixdaro.tech.partitioning.internal.IFieldNameSupplier;
import com.ixdaro.tech.partitioning.internal.IPartitionMapper;
import com.ixdaro.tech.partitioning.internal.IPartitioning;
import com.ixdaro.tech.partitioning.internal.visitor.AGreatestCommonPartitioningCalculator;
import com.ixdaro.tech.partitioning.internal.visitor.AImpliedPartitionRetriever;
import com.ixdaro.tech.partitioning.internal.visitor.AOriginalPartitionRetriever;
import com.ixdaro.tech.partitioning.internal.visitor.APartitioningImplicationChecker;
import com.ixdaro.tech.partitioning.internal.visitor.IPartitioningVisitor;
import com.ixdaro.tech.partitioning.internal.visitor.SinglePartitioning;

import gnu.trove.map.TIntIntMap;
import gnu.trove.set.TIntSet;

/**
 * Partitioning that consists in a single constant partition.
 *
 */
public class ConstantPartitioning implements IPartitioning {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The Constant INSTANCE. */
	public static final ConstantPartitioning INSTANCE = new ConstantPartitioning();

	/** The Constant the partition ID. */
	public static final int CONSTANT_PARTITION_ID = 0;

	/** The Constant the partition mapper. */
	public static final IPartitionMapper CONSTANT_PARTITION_MAPPER = ConstantPartitioning.INSTANCE::getPartitionId;

	/** The Constant PARTITIONING_FIELDS. */
	protected static final int[] PARTITIONING_FIELDS = new int[0];


	/**
	 * Private so that INSTANCE is the only instance built by a constructor; deserialized copies
	 * are replaced by readResolve.
	 */
	private ConstantPartitioning() {
		// Singleton
	}

	/**
	 * Returns the shared INSTANCE when deserialized.
	 *
	 * @return the shared instance
	 */
	private Object readResolve() {
		// Without this, each deserialization would produce a separate object, and any code
		// comparing with INSTANCE by reference would treat it as a different partitioning.
		return INSTANCE;
	}

	@Override
	public int getPartitionId(final IPositionalReader recordReader) {
		// The reader is never consulted, so the result is 0 for any record and does not depend on
		// its contents.
		return CONSTANT_PARTITION_ID;
	}

	@Override
	public int getMaxPartitionId() {
		// With one partition, the highest id equals the only id, which matches getCardinality
		// returning 1.
		return CONSTANT_PARTITION_ID;
	}

	@Override
	public int getCardinality() {
		return 1;
	}

	@Override
	public int[] getPartitioningFields() {
		// The same empty static array is returned on every call, so callers share it.
		return ConstantPartitioning.PARTITIONING_FIELDS;
	}

	@Override
	public <T> T accept(final IPartitioningVisitor<T> visitor) {
		return visitor.visit(this);
	}

	@Override
	public boolean canSkipPartitions(final int[] fields) {
		// No set of fields can narrow a choice among partitions when there is only one.
		return false;
	}

	@Override
	public TIntSet getPossiblePartitionIds(final int[] fields, final int[] values)
			throws UnsupportedOperationException {
		// Throws for any fields and values; canSkipPartitions returns false for every input, so
		// this lookup is never supported here.
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isPartitionedByValue(final int field) {
		return false;
	}

	@Override
	public TIntIntMap getPartitionedByValueMap(final int partitionId) {
		// isPartitionedByValue is false for every field, so the shared empty map is returned for
		// any partitionId, including ids other than 0.
		return QIntIntHashMap.EMPTY_MAP;
	}

	@Override
	public int[] canBeReduced(final int[] fields) {
		// Returns the same empty array as getPartitioningFields, whatever fields are passed in.
		return ConstantPartitioning.PARTITIONING_FIELDS;
	}

	@Override
	public IPartitioning createReducedPartitioning(final int[] selectedFields) {
		// No fields can be dropped, so a reduction over any selection gives back this singleton.
		return this;
	}

	@Override
	public ConstantPartitioning translate(final TIntIntMap fieldMapping) {
		// The field mapping has no fields to rename, so the singleton is returned unchanged.
		return this;
	}

	@Override
	public String toHumanString(final IFieldNameSupplier fieldNameSupplier) {
		return "Constant partitioning";
	}

	@Override
	public AMemoryStatistic getMemoryStatistic(
			final IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
		// A zero footprint is reported, and the collector argument is not used.
		return new DefaultMemoryStatistic.Builder()
				.withName("Partitioning")
				.withCreatorClasses(getClass())
				.withMemoryFootPrint(0, 0)
				.build();
	}

	/**
	 * Partitioning implication checker.
	 *
	 */
	public static class ConstantPartitioningImplicationChecker
			extends APartitioningImplicationChecker<ConstantPartitioning> {

		public ConstantPartitioningImplicationChecker(
				final ConstantPartitioning impliedPartitioning,
				final TIntIntMap fieldMapping) {
			super(impliedPartitioning, fieldMapping);
		}

		/**
		 * Every visit in this checker returns true: a single constant partition is implied by any
		 * implying partitioning, whatever the field mapping.
		 */
		@Override
		public Boolean visit(final ConstantPartitioning other) {
			return true;
		}

		@Override
		public Boolean visit(final SinglePartitioning other) {
			return true;
		}

		@Override
		public Boolean visit(final CartesianProductPartitioning other) {
			return true;
		}

		@Override
		public Boolean visit(final HierarchicalPartitioning other) {
			return true;
		}

		@Override
		public Boolean visit(final MultipleFieldsModuloPartitioning other) {
			return true;
		}

		@Override
		public Boolean visit(final AdaptivePartitioning other) {
			return true;
		}

		@Override
		public Boolean visitOthers(final IPartitioning implyingPartitioning) {
			return true;
		}
	}

	/**
	 * Partition ID retriever.
	 *
	 */
	public static class ConstantPartitioningImpliedPartitionRetriever
			extends AImpliedPartitionRetriever<ConstantPartitioning> {

		public ConstantPartitioningImpliedPartitionRetriever(
				final ConstantPartitioning impliedPartitioning,
				final TIntIntMap fieldMapping,
				final int implyingPartitionId) {
			super(impliedPartitioning, fieldMapping, implyingPartitionId);
		}

		@Override
		public Integer visit(final ConstantPartitioning other) {
			// Every visit returns 0, which equals CONSTANT_PARTITION_ID, whatever the implying
			// partition id and the visited partitioning.
			return 0;
		}

		@Override
		public Integer visit(final SinglePartitioning other) {
			return 0;
		}

		@Override
		public Integer visit(final CartesianProductPartitioning other) {
			return 0;
		}

		@Override
		public Integer visit(final HierarchicalPartitioning other) {
			return 0;
		}

		@Override
		public Integer visit(final MultipleFieldsModuloPartitioning other) {
			return 0;
		}

		@Override
		public Integer visit(final AdaptivePartitioning other) {
			return 0;
		}

		@Override
		public Integer visitOthers(final IPartitioning implyingPartitioning) {
			return 0;
		}
	}

	/**
	 * Original partition retriever.
	 *
	 */
	public static class ConstantPartitioningOriginalPartitionRetriever
			extends AOriginalPartitionRetriever<ConstantPartitioning> {

		public ConstantPartitioningOriginalPartitionRetriever(
				final ConstantPartitioning original, final int reducedPartitionId) {
			super(original, reducedPartitionId);
		}

		@Override
		public TIntSet visit(final ConstantPartitioning reduced) {
			// A new one-element set holding partition 0 is created on each call, whatever reduced
			// id was passed in.
			return new QIntSingletonSet(CONSTANT_PARTITION_ID);
		}
	}

	/**
	 * Greatest common partitioning calculator.
	 *
	 */
	public static class GcpCalculator extends AGreatestCommonPartitioningCalculator<ConstantPartitioning> {

		public GcpCalculator(final ConstantPartitioning partitioning, final TIntSet targetFields) {
			super(partitioning, targetFields);
		}

		/**
		 * Each visit in this calculator returns INSTANCE, so the common partitioning with any of
		 * these kinds is the constant one.
		 */
		@Override
		public IPartitioning visit(final SinglePartitioning other) {
			return ConstantPartitioning.INSTANCE;
		}

		@Override
		public IPartitioning visit(final CartesianProductPartitioning other) {
			return ConstantPartitioning.INSTANCE;
		}

		@Override
		public IPartitioning visit(final HierarchicalPartitioning other) {
			return ConstantPartitioning.INSTANCE;
		}

		@Override
		public IPartitioning visit(final MultipleFieldsModuloPartitioning other) {
			return ConstantPartitioning.INSTANCE;
		}

		@Override
		public IPartitioning visit(final AdaptivePartitioning other) {
			return ConstantPartitioning.INSTANCE;
		}
	}

	@Override
	public String toString() {
		// Prints just "ConstantPartitioning", since the singleton has no state to show.
		return getClass().getSimpleName();
	}
}
