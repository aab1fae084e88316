package com.ixdaro.tech.partitioning.internal.impl;

import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.core.internal.util.ArrayUtil;
import com.ixdaro.tech.partitioning.api.function.IntIntFunction;
import com.ixdaro.tech.partitioning.internal.IFieldNameSupplier;
import com.ixdaro.tech.partitioning.internal.IPartitioning;
import com.ixdaro.tech.partitioning.internal.visitor.SinglePartitioning;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TIntIntMap;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.EqualsAndHashCode;

/**
 * Base class for partitionings that relies on several standalone partitionings.
 *
 * <p>A standalone partition designates a partitioning which does not depend on any particular record processing.
 * In other words, each standalone partitioning can be calculated for each record without using the partition id
 * of other (ie standalone) partitionings.</p>
 *
 */
@EqualsAndHashCode
public abstract class APartitioningWithMultipleStandalonePartitionings {

	/** Coordinate value which, in the wild card notation, matches any coordinate. */
	protected static final int WILDCARD_VALUE = -1;

	/** Fields on which partitioning is applied. */
	protected final int[] fields;

	/** One function to apply on each given value for the fields in {@link #fields} */
	protected final IntIntFunction[] functions;


	/**
	 * Tests if at least one element of the provided array is not the wild card value.
	 *
	 * @param coordinatesWithWildCard The coordinates to test.
	 * @return <code>true</code> if an element of the provided array differs from {@link #WILDCARD_VALUE}, <code>false</code> otherwise
	 */
	protected static boolean containsNonWildCardCoordinate(final int[] coordinatesWithWildCard) {
		// An empty array has no concrete coordinate and yields false.
		for (final int coordinate : coordinatesWithWildCard) {
			if(coordinate != WILDCARD_VALUE) {
				return true;
			}
		}

		return false;
	}


	/**
	 * Constructor
	 *
	 * @param fields Fields defining the partitions. Required to be sorted.
	 * @param functions Functions applied to the fields to split them, n-th function applies to n-th field in {@link #fields}
	 */
	protected APartitioningWithMultipleStandalonePartitionings(final int[] fields, final IntIntFunction[] functions) {
		// The fields must be sorted
		if(!ArrayUtil.isSorted(fields)) {
			throw new IllegalArgumentException("Provided fields are required to be sorted.");
		}

		this.functions = functions;
		this.fields = fields;
	}

	/**
	 *
	 * @return Functions applied on each field to partition it. Acts a value delimiter to isolate a partition.
	 */
	public IntIntFunction[] getPartitioningFunctions() {
		return this.functions;
	}

	/**
	 *
	 * @return The fields on which the partitioning is computed.
	 */
	public int[] getPartitioningFields(){
		return this.fields;
	}

	/**
	 * Calculates the cardinality of this partitioning.
	 *
	 * @return The cardinality calculated from the partitioning functions.
	 */
	protected int calculateCardinality() {
		return PartitioningNodeWalkers.CardinalityCalculator.calculateDefaultRuleCardinality(this.functions);
	}

	/**
	 * Tests if this partitioning is implied by another one.
	 *
	 * @param otherFields Fields of the other partitioning.
	 * @param otherFcts Functions of the other partitioning
	 * @param fieldIdsTranslation A map from the other partitioning field ids to this partitioning field ids.
	 * @return <code>true</code> if the number of fields of the other partitioning matching a field of this one,
	 * with a function implied by the other one, equals the number of fields of this partitioning.
	 */
	protected boolean isImpliedBy(
			final int[] otherFields,
			final IntIntFunction[] otherFcts,
			final TIntIntMap fieldIdsTranslation) {

		int count = 0;
		for (int i = 0; i < otherFields.length; i++) {
			if (fieldIdsTranslation.containsKey(otherFields[i])) {
				// The count reaches the length of this partitioning only if every field here is
				// matched by some field of the other with a compatible function. Fields of the
				// other partitioning with no counterpart do not count against it.
				final int index = ArrayUtil.indexOf(this.fields, fieldIdsTranslation.get(otherFields[i]));
				if (index != -1 && this.functions[index].isFunctionOf(otherFcts[i])) {
					count++;
				}
			}
		}

		// Duplicate other fields mapping to the same field here would be counted twice. An empty
		// fields array is implied by anything, since 0 == 0.
		return count == this.fields.length;
	}

	/**
	 * Calculates the first {@link #fields}.length coordinates corresponding to the record accessed via <code>recordReader</code>.
	 *
	 * @param recordReader An object providing access to some record reading.
	 * @param coordinates An array in which to store calculated coordinates.
	 */
	protected void calculateCoordinates(IPositionalReader recordReader, int[] coordinates) {
		for (int p = 0; p < this.functions.length; p++) {
			// Coordinate p comes from field p through function p, so fields and functions must
			// have equal length and the array must hold at least that many slots.
			coordinates[p] = this.functions[p].compute(recordReader.readInt(this.fields[p]));
		}
	}

	/**
	 * Calculates the coordinates of this partitioning from the coordinates of a partitioning implying it.
	 *
	 * @param otherFields Fields of the implying partitioning.
	 * @param otherFcts Functions of the implying partitioning.
	 * @param otherCoordinates Coordinates in the implying partitioning.
	 * @param fieldIdsTranslation A map from the implying partitioning field ids to this partitioning field ids.
	 * @param coordinates The array in which the calculated coordinates are stored.
	 */
	protected void calculateCoordinatesUsingCoordinatesFromImplyingPartitioning(
			final int[] otherFields,
			final IntIntFunction[] otherFcts,
			final int[] otherCoordinates,
			final TIntIntMap fieldIdsTranslation,
			final int[] coordinates) {
		// Negative no-entry values let get() return a negative number for untranslated fields,
		// which the field >= 0 test below then skips.
		assert fieldIdsTranslation.getNoEntryValue() < 0 && fieldIdsTranslation.getNoEntryKey() < 0;
		for (int i = 0; i < otherFields.length; i++) {
			final int field = fieldIdsTranslation.get(otherFields[i]);
			if (field >= 0) {
				final int index = ArrayUtil.indexOf(this.fields, field);
				if (index != -1) {
					assert this.functions[index].isFunctionOf(otherFcts[i]);
					// The coordinate is derived from the other partitioning's coordinate, not from
					// the raw value. This relies on our function being a function of theirs.
					coordinates[index] = this.functions[index].compute(otherFcts[i], otherCoordinates[i]);
				}
			}
		}
	}

	/**
	 * Looks for compatible coordinates for the provided criterion and copies them in the provided array.
	 *
	 * @param fieldIds Fields of the criterion.
	 * @param fieldValues Values of the criterion
	 * @param coordinatesWithWildcard The array in which the coordinates will be copied.
	 */
	protected void calculateCoordinatesForPartialRecord(int[] fieldIds, int[] fieldValues, int[] coordinatesWithWildcard) {
		for (int i = 0; i < this.fields.length; i++) {
			// A field absent from the criterion becomes a wildcard. Present fields are reduced
			// through the same function used when records are partitioned.
			final int fid = ArrayUtil.indexOf(fieldIds, this.fields[i]);
			coordinatesWithWildcard[i] = fid < 0 ? WILDCARD_VALUE : this.functions[i].compute(fieldValues[fid]);
		}
	}

	/**
	 * Checks if the provided field is partitioned by an invertible function.
	 */
	protected boolean checkFieldPartitionedByValue(final int fieldId) {
		final int index = ArrayUtil.indexOf(this.fields, fieldId);
		// Only invertible functions give one value per partition. A field that is not partitioned
		// returns false.
		return index != -1 && this.functions[index].isInvertible();
	}

	/**
	 * Determines if the provided fields impact this partitioning or not
	 *
	 * @param fieldIds The field to compute.
	 * @return <code>true</code> if any of the provided fields is partitioned by this partitioning, <code>false</code> otherwise.
	 */
	protected boolean canSkipPartitionsKnowingFields(final int[] fieldIds) {
		// If any field specified by a criterion is partitioned, then the partitioning can skip partitions.
		for (int i = 0; i < fieldIds.length; i++) {
			if (ArrayUtil.contains(this.fields, fieldIds[i])) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Creates from this standalone partitioning an equivalent human string that fully describes it.
	 *
	 * @param fieldNameSupplier A functional object used to access the human string representing fields identified
	 *                          by id.
	 * @return An equivalent human string that fully describes it.
	 * @see IntIntFunction#toHumanString(String)
	 */
	protected String getHumanString(final IFieldNameSupplier fieldNameSupplier) {
		return IntStream.range(0, this.fields.length)
				.mapToObj(i -> this.functions[i].toHumanString(fieldNameSupplier.apply(this.fields[i])))
				.collect(Collectors.joining(" | "));
	}

	/**
	 * Builds an internal state object which collects the fields and the functions relatively to the provided
	 * fields to ultimately calculate a partitioning thanks to it using the toPartitioning.
	 *
	 * @param fieldIds The fields on which to the partitioning has to be only induced.
	 * @return An object that can be used to build the result.
	 */
	protected PartitioningReductionResult reducePartitioning(final int[] fieldIds) {
		final PartitioningReductionResult result = new PartitioningReductionResult();
		// With no requested fields or no own fields the result stays empty, and toPartitioning
		// then gives ConstantPartitioning.
		if(fieldIds.length > 0 && this.fields.length > 0) {
			for (int i = 0; i < this.fields.length; i++) {
				// Iterating this.fields keeps the reduced fields in their sorted order, which
				// CartesianProductPartitioning in toPartitioning relies on.
				if(ArrayUtil.contains(fieldIds, this.fields[i])) {
					result.addPartitioning(this.fields[i], this.functions[i]);
				}
			}
		}

		return result;
	}

	/**
	 * Collects the reduced partitioning.
	 *
	 */
	protected static class PartitioningReductionResult {

		/** Fields involved in the reduction */
		protected final TIntList fields;
		/** Functions applied to the reduced partitioning to get correct coordinates */
		protected final List<IntIntFunction> functions;

		public PartitioningReductionResult() {
			this.fields = new TIntArrayList();
			this.functions = new ArrayList<>();
		}

		/** Adds the field and the function to the list. */
		public void addPartitioning(final int field, final IntIntFunction function) {
			// Each field is expected only once, and reducePartitioning guarantees this because the
			// fields here are distinct after sorting.
			assert !this.fields.contains(field);
			this.fields.add(field);
			this.functions.add(function);
		}

		/**
		 *
		 * @return all the fields.
		 */
		public int[] getFields() {
			return this.fields.toArray();
		}

		public IntIntFunction[] getFunctions() {
			return this.functions.toArray(new IntIntFunction[0]);
		}

		/**
		 *
		 * @return the best suitable partitioning for the collected fields and functions.
		 */
		public IPartitioning toPartitioning() {
			// Zero fields give a constant partitioning, one field a single partitioning, and more
			// a cartesian product.
			if (this.fields.isEmpty()) {
				return ConstantPartitioning.INSTANCE;
			} else if (this.fields.size() == 1) {
				return new SinglePartitioning(this.fields.toArray()[0], this.functions.toArray(new IntIntFunction[0])[0]);
			} else {
				return new CartesianProductPartitioning(this.fields.toArray(), this.functions.toArray(new IntIntFunction[0]));
			}
		}
	}
}
