package com.ixdaro.tech.partitioning.internal;

import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.core.internal.trove.IIntIntMultiMap;
import com.ixdaro.tech.core.internal.util.ArrayUtil;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;
import com.ixdaro.tech.partitioning.internal.visitor.APartitioningVisitorFactory;
import com.ixdaro.tech.partitioning.internal.visitor.IPartitioningVisitor;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.set.TIntSet;

import java.io.Serializable;

/**
 * Splits records into partitions from the values of some of their fields, the partitioning
 * fields.
 */
public interface IPartitioning extends IPartitionMapper, IInternalMemoryMonitored, Serializable {

	/**
	 * @param recordReader the reader of the record
	 * @return the id of the partition of the record
	 */
	@Override
	int getPartitionId(IPositionalReader recordReader);

	/** @return the largest partition id, or -999 when it cannot be known. */
	int getMaxPartitionId();

	/** @return the number of partitions, or -999 when it cannot be known. */
	int getCardinality();

	/** @return the partitioning fields. */
	int[] getPartitioningFields();

	/**
	 * Accepts a visitor.
	 *
	 * @param visitor the visitor
	 * @param <T> the result type
	 * @return the result of the visitor
	 */
	<T> T accept(IPartitioningVisitor<T> visitor);

	/**
	 * @param fields fields whose values are known
	 * @return whether knowing the values of these fields lets some partitions be skipped
	 */
	boolean canSkipPartitions(int[] fields);

	/**
	 * @param fields fields whose values are known
	 * @param values the values of these fields
	 * @return the partitions that can hold records with these values
	 */
	TIntSet getPossiblePartitionIds(int[] fields, int[] values);

	/**
	 * @param field a field
	 * @return whether each partition holds a single value of the field
	 */
	boolean isPartitionedByValue(int field);

	/**
	 * @param partitionId a partition id
	 * @return for each field partitioned by value, its value in the partition
	 */
	TIntIntMap getPartitionedByValueMap(int partitionId);

	/**
	 * @param partitionId a partition id
	 * @return the fields that have a single value in the partition
	 */
	default TIntList getPartitionedByValueFields(final int partitionId) {
		// The fields come in the key order of the returned map, which a hash map does not fix.
		return new TIntArrayList(getPartitionedByValueMap(partitionId).keys());
	}

	/**
	 * Tells whether removing the records that have the given values of the given fields empties a
	 * whole partition: this is the case when the fields are exactly the partitioning fields, each
	 * partitioned by value.
	 *
	 * @param removeCondition the removed values of each field
	 * @return whether a partition can be dropped
	 */
	default boolean canDropPartition(final IIntIntMultiMap<TIntList> removeCondition) {
		// Every partitioning field must be in the condition and be partitioned by value. For
		// example, with fields {2, 5} both by value, a condition on {2} gives false.
		final int[] partitioningFields = getPartitioningFields();
		for (final int field : partitioningFields) {
			if (!removeCondition.containsKey(field) || !isPartitionedByValue(field)) {
				return false;
			}
		}
		// A condition on any other field also gives false: with a condition on {2, 5, 7}, only
		// part of a partition matches. With no partitioning fields, this is true only for a
		// condition with no keys.
		for (final int field : removeCondition.keys()) {
			if (!ArrayUtil.contains(partitioningFields, field)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Tells whether each partition of another partitioning lies within a single partition of this
	 * one.
	 *
	 * @param implying the other partitioning
	 * @param fieldMapping the index in this partitioning of each field of the other one
	 * @return whether this partitioning is implied by the other one
	 */
	default boolean isImpliedBy(final IPartitioning implying, final TIntIntMap fieldMapping) {
		// The factory visits this partitioning to build a visitor for its concrete type. That
		// visitor then visits the implying partitioning, so the answer depends on both types.
		return implying.accept(accept(new APartitioningVisitorFactory.PartitioningImplicationCheckerFactory(fieldMapping)));
	}

	/**
	 * Gives the partition of this partitioning that holds a partition of a partitioning implying
	 * it.
	 *
	 * @param implying the partitioning implying this one
	 * @param fieldMapping the index in this partitioning of each field of the implying one
	 * @param implyingPartitionId the partition of the implying partitioning
	 * @return the id of the partition of this partitioning
	 */
	default int getPartitionId(final IPartitioning implying, final TIntIntMap fieldMapping, final int implyingPartitionId) {
		// This uses the same two-step visit as isImpliedBy, with the implying partition id carried
		// by the factory.
		return implying.accept(accept(new APartitioningVisitorFactory.ImpliedPartitionRetrieverFactory(fieldMapping, implyingPartitionId)));
	}

	/**
	 * @param fields the fields to keep
	 * @return the fields of the partitioning reduced to the given fields
	 */
	default int[] canBeReduced(final int[] fields) {
		// Builds the whole reduced partitioning only to read its fields. Implementations may
		// override this to avoid that.
		return createReducedPartitioning(fields).getPartitioningFields();
	}

	/**
	 * @param selectedFields the fields to keep
	 * @return the partitioning that uses only the given fields
	 */
	IPartitioning createReducedPartitioning(int[] selectedFields);

	/**
	 * @param fieldMapping the new index of each field
	 * @return the same partitioning over the new fields
	 */
	IPartitioning translate(TIntIntMap fieldMapping);

	/**
	 * @param fieldNameSupplier gives the names of the fields
	 * @return a description of the partitioning
	 */
	String toHumanString(IFieldNameSupplier fieldNameSupplier);

	/**
	 * Translates field indexes.
	 *
	 * @param fields the fields
	 * @param fieldMapping the new index of each field
	 * @return the new indexes of the fields
	 */
	static int[] translateFields(final int[] fields, final TIntIntMap fieldMapping) {
		final int[] translated = new int[fields.length];
		for (int i = 0; i < fields.length; ++i) {
			// Checked first because a Trove get returns the map's no-entry value for a missing
			// key, which could pass for a valid index.
			if (!fieldMapping.containsKey(fields[i])) {
				throw new IllegalArgumentException("No translation for the partitioning field " + fields[i]);
			}
			// For example, fields {3, 7} with mapping {3→0, 7→1} give {0, 1}.
			translated[i] = fieldMapping.get(fields[i]);
		}
		return translated;
	}

	/**
	 * A partitioning whose partitions are combinations of the partitions of several
	 * sub-partitionings.
	 */
	interface IPartitioningWithMultipleSubPartitionings extends IPartitioning {

		/**
		 * @param partitionId a partition id
		 * @return the coordinates of the partition in the sub-partitionings
		 */
		int[] getPartitionCoordinates(int partitionId);

		/**
		 * The coordinate of a field partitioned by value is its value.
		 */
		@Override
		default TIntIntMap getPartitionedByValueMap(final int partitionId) {
			final int[] fields = getPartitioningFields();
			final int[] coordinates = getPartitionCoordinates(partitionId);
			// A new map is built on every call.
			final TIntIntMap result = new TIntIntHashMap();
			// fields[i] and coordinates[i] are paired by index, so coordinates follow the field
			// order. For example, fields {4, 9} with coordinates {2, 0}, where only field 4 is by
			// value, give {4→2}.
			for (int i = 0; i < fields.length; ++i) {
				if (isPartitionedByValue(fields[i])) {
					result.put(fields[i], coordinates[i]);
				}
			}
			return result;
		}

	}

}
