package com.ixdaro.tech.partitioning.internal.impl;

import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.trove.impl.QIntSet;
import com.ixdaro.tech.core.internal.trove.impl.QIntSingletonSet;
import com.ixdaro.tech.core.internal.util.ArrayUtil;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.dictionaries.internal.impl.FixedLengthIntegerArrayDictionary;
import com.ixdaro.tech.dictionaries.internal.impl.SharedDelegateDictionary;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;
import com.ixdaro.tech.partitioning.api.function.IntIntFunction;
import com.ixdaro.tech.partitioning.internal.IFieldNameSupplier;
import com.ixdaro.tech.partitioning.internal.IPartitioning;

import gnu.trove.map.TIntIntMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.Arrays;

import lombok.Getter;

/**
 * Base class for partitioning which aim at adding a piece of custom partitioning (usually of one
 * particular field) on top of a cartesian partitioning.
 * <p>
 * With such dendrograms, the main problem is that the ids of all the partitions cannot be computed a priori.
 * That's why all sub-classes need to use a logic similar to the one found in {@link #getPartitionId(IPositionalReader)}
 * and in {@link #getPossiblePartitionIds(int[], int[])} where the {@code coordinatesToPartitionId} dictionary
 * is involved.
 * <p>
 * Sub-classes provide a utility method building a special record for lookups in the dictionary:
 * the wildcard notation is used for the coordinates which are not known.
 */
public abstract class APartitioningWithCartesianAsSubPartitioning implements IPartitioning.IPartitioningWithMultipleSubPartitionings {

	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = 560L;

	/** Coordinate value which, in the wild card notation, matches any coordinate. */
	public static final int WILDCARD_VALUE = -1;

	/** The partition on top of which an additional partitioning will be added */
	@Getter
	protected final CartesianSubPartitioning cartesianPart;

	/**
	 * The core class to finalize the logic of retrieving partition ids.
	 *
	 * Ids are associated to the different combinations of coordinates of the partitioning.
	 * This dictionary is wrapped in a {@link SharedDelegateDictionary}.
	 */
	protected final IWritableDictionary<int[]> coordinatesToPartitionId;

	/**
	 * Constructor
	 *
	 * @param cartesianPart The cartesian sub-partitioning
	 * @param dictionary Dictionary associating coordinates to partition ids. It is shared by this partitioning.
	 */
	protected APartitioningWithCartesianAsSubPartitioning(
			final CartesianSubPartitioning cartesianPart,
			final IWritableDictionary<int[]> dictionary) {
		this.cartesianPart = cartesianPart;
		// Every read and mapping in this class goes through the shared wrapper, and
		// getOrMapPartitionId asserts that the field is one.
		this.coordinatesToPartitionId = SharedDelegateDictionary.share(dictionary);
	}

	/**
	 * Creates the default dictionary for coordinates of a given length.
	 *
	 * @param pointLength Length of the coordinates arrays stored in the dictionary.
	 * @return The created dictionary.
	 */
	public static IWritableDictionary<int[]> createDefaultDictionary(final int pointLength) {
		return new FixedLengthIntegerArrayDictionary(
				pointLength,
				256);
	}

	@Override
	public int getCardinality() {
		final int cartesianPartCardinality = this.cartesianPart.calculateCardinality();
		final int otherPartCardinality = calculateCardinalityOfOtherPart();

		// -999 is passed through as a marker rather than multiplied, so a cartesian part reporting
		// -999 never turns into a large or negative product. Otherwise the cardinality is the
		// product of both parts, e.g. 4 cartesian partitions times 3 others gives 12.
		return (cartesianPartCardinality == -999
				|| otherPartCardinality == -999) ?
				-999 :
				cartesianPartCardinality * otherPartCardinality;
	}

	/**
	 *
	 * @return The largest partition id assigned so far.
	 * Note that partition ids might grow in time.
	 */
	@Override
	public int getMaxPartitionId() {
		// Ids are handed out densely from 0 by the dictionary, so the largest one is size - 1. An
		// empty dictionary gives -1. The value grows as new coordinate combinations are mapped.
		return this.coordinatesToPartitionId.size() - 1;
	}

	/**
	 * Calculates the cardinality of the sub-partitioning which is not cartesian.
	 */
	protected abstract int calculateCardinalityOfOtherPart();

	public boolean canImplySinglePartitioning(
			final int fieldId,
			final IntIntFunction function,
			final TIntIntMap fieldIdsTranslation) {
		return canImplyCartesianPartitioning(
				new int[] {fieldId},
				new IntIntFunction[] {function},
				fieldIdsTranslation);
	}

	public boolean canImplyCartesianPartitioning(
			final int[] fields,
			final IntIntFunction[] fcts,
			final TIntIntMap fieldIdsTranslation) {
		final TIntSet matchedPartitioningFields = new TIntHashSet();

		// Try to match on the cartesian part
		final int[] standaloneFields =  this.cartesianPart.getPartitioningFields();
		final IntIntFunction[]  standaloneFunctions = this.cartesianPart.getPartitioningFunctions();

		for (int i = 0; i < standaloneFields.length; i++) {
			// Cartesian fields missing from the translation are ignored. Only fields that the
			// other partitioning also has can constrain the result.
			if(fieldIdsTranslation.containsKey(standaloneFields[i])) {
				final int index = ArrayUtil.indexOf(fields, fieldIdsTranslation.get(standaloneFields[i]));
				if(index != -1) {
					// Matched a provided partitioning field
					if(!fcts[index].isFunctionOf(standaloneFunctions[i])){
						return false;
					}

					matchedPartitioningFields.add(fields[index]);
				}
			}
		}

		// The matched fields are passed on so the other part can check the fields the cartesian
		// part left uncovered.
		return canOtherPartImplyCartesianPartitioning(
				fields,
				fcts,
				fieldIdsTranslation,
				matchedPartitioningFields
				);
	}

	/**
	 * Determines if the sub partitioning which is not cartesian can imply the other partitioning.
	 *
	 * @param fields The fields of the other partitioning.
	 * @param fcts The functions of the other partitioning.
	 * @param commonFields The mapping between the field ids of the two partitionings.
	 * @param matchedPartitioningFields The fields of the other partitioning which were matched by the cartesian part
	 * during the call to {@link #canImplyCartesianPartitioning(int[], IntIntFunction[], TIntIntMap)}.
	 * @return <code>true</code> if the other partitioning is implied, <code>false</code> otherwise
	 */
	protected abstract boolean canOtherPartImplyCartesianPartitioning(
			int[] fields,
			IntIntFunction[] fcts,
			TIntIntMap commonFields,
			TIntSet matchedPartitioningFields);

	@Override
	public int getPartitionId(final IPositionalReader recordReader) {
		// The cartesian part fills the head of the array first. The other part writes only the
		// tail, after the head is set, so the order of these two steps matters.
		final int[] coordinates = prepareCoordinatesArray();

		//init coordinates of the cartesian part
		this.cartesianPart.calculateCoordinates(recordReader, coordinates);

		//Compute coordinates for the other part
		calculateCoordinatesOnOtherPart(recordReader, coordinates);

		//find id
		return getOrMapPartitionId(coordinates);
	}

	/**
	 * Calculates the part of the coordinates array which pertains to the non cartesian sub partitionings.
	 * To be called after Coordinates[0..cartesianSubPartitioning.coordinates.length] have been calculated
	 *
	 * @param recordAccessor An object providing access to the current record.
	 * @param coordinates The array in which the calculated coordinates are stored. The part which has to be calculated corresponds to the tail of the provided array.
	 */
	protected abstract void calculateCoordinatesOnOtherPart(final IPositionalReader recordAccessor, int[] coordinates);

	/**
	 * Creates and initializes an array to hold the different coordinates of a point in this partitioning.
	 *
	 * @return an array of coordinates
	 */
	protected abstract int[] prepareCoordinatesArray();

	/**
	 * Creates and initializes an array to hold partition coordinates.
	 * @param valueToFill Value to fill the array to be returned with.
	 * @param arraySize Size of the array to be returned.
	 * @return A properly initialized array with the given value.
	 */
	protected int[] createCoordinatesArray(final int valueToFill, final int arraySize) {
		final int[] coordinates = new int[arraySize];
		Arrays.fill(coordinates, valueToFill);
		return coordinates;
	}

	/**
	 * Given a point, returns the id assigned to this point,
	 * assigning a new one if the point is not known yet.
	 *
	 * @param coordinates The coordinates of the point
	 * @return The partition id associated to the point.
	 */
	protected int getOrMapPartitionId(int[] coordinates) {
		// The partitioning expects this dictionary to be shared.
		assert coordinatesToPartitionId instanceof SharedDelegateDictionary;

		// Unknown coordinates get the next free id. A duplicate point always returns the id it was
		// first given.
		return this.coordinatesToPartitionId.map(coordinates);
	}

	/**
	 * Given a partition id, returns the coordinates of the partition.
	 * The coordinates should have already been calculated on previous calls to {@link #getPartitionId(IPositionalReader)}
	 *
	 * @param partitionId A partition id.
	 * @return The corresponding coordinates.
	 * @throws IxdaRoRuntimeException In case no partition with such an id has been created yet.
	 */
	protected int[] getPartitionCoordinatesKnowingPartitionId(final int partitionId) throws IxdaRoRuntimeException {
		// Ids at or beyond size were never assigned. Negative ids are not checked here.
		if(partitionId >= this.coordinatesToPartitionId.size()) {
			throw new IxdaRoRuntimeException(
					"The partition has never been created " + partitionId +
					", we should not be asking for the corresponding coordinates.");
		}

		return this.coordinatesToPartitionId.read(partitionId);
	}

	@Override
	public boolean canSkipPartitions(final int[] fieldIds) {
		// If any field specified by a criterion is partitioned, then the partitioning can skip partitions.
		// Only ask the other part if no field of the cartesian part matched.
		for (int i = 0; i < fieldIds.length; i++) {
			// One cartesian field in the criterion is enough. The other part is consulted only
			// when none matched.
			if (ArrayUtil.contains(this.cartesianPart.fields, fieldIds[i])) {
				return true;
			}
		}

		return canSkipPartitionOnOtherPart(fieldIds);
	}

	/**
	 * @see #canSkipPartitions(int[])
	 */
	protected abstract boolean canSkipPartitionOnOtherPart(final int[] fieldIds);

	@Override
	public boolean isPartitionedByValue(final int fieldId) {
		// If this field is partitioned on its values by this
		// partitioning, then we know each partition will contain a single
		// value for that field only.
		return this.cartesianPart.checkFieldPartitionedByValue(fieldId) || isPartitionedByValueOnOtherPart(fieldId);
	}

	/**
	 * Allows sub class to check if a field is partitioned by its value on the part which is not cartesian.
	 *
	 * @param fieldId The id of the field.
	 * @return <code>true</code> if the partitioning is partitioned by value on the provided field, <code>false</code> otherwise
	 */
	protected abstract boolean isPartitionedByValueOnOtherPart(final int fieldId);

	@Override
	public TIntSet getPossiblePartitionIds(final int[] fieldIds, final int[] fieldValues) {
		// Compute coordinates covering the intersection by detecting the criterion applicable
		// to our partitioning function
		boolean somePartitioningFieldsAreKnown = false;
		for (final int f : fieldIds) {
			// If no criterion field is partitioned, every known id is possible. With an empty
			// dictionary this returns an empty set.
			final int[] partitioningFields = getPartitioningFields();
			if (ArrayUtil.contains(partitioningFields, f)) {
				somePartitioningFieldsAreKnown = true;
				break;
			}
		}

		if(!somePartitioningFieldsAreKnown) {
			// none of the fields impact the partitioning
			final TIntSet res = new TIntHashSet(this.coordinatesToPartitionId.size());
			for (int i = 0; i < this.coordinatesToPartitionId.size(); i++) {
				res.add(i);
			}
			return res; // all the ids
		}

		// We need to browse the ids set
		final int[] coordinatesWithWildcard = prepareCoordinatesArrayWithWildCard();

		// The cartesian part fills only its leading positions. Positions not constrained by the
		// criterion stay at WILDCARD_VALUE.
		this.cartesianPart.calculateCoordinatesForPartialRecord(fieldIds, fieldValues, coordinatesWithWildcard);

		return getPartitionIdsForPartialRecord(fieldIds, fieldValues, coordinatesWithWildcard);
	}

	protected abstract TIntSet getPartitionIdsForPartialRecord(int[] fieldIds, int[] fieldValues,
			int[] coordinatesWithWildcard);

	/**
	 * Builds an array of coordinates, initializes it with the wild card value and affect calculated coordinates for the
	 * {@link #cartesianPart}.
	 *
	 * @return the array that contains the wildcard and the calculated coordinates for the {@link #cartesianPart}.
	 */
	protected abstract int[] prepareCoordinatesArrayWithWildCard();

	/**
	 * Gets the {@link TIntSet} of the matched partition ids for a given <code>coordinatesWithWildcard</code>.
	 * @param coordinatesWithWildcard Coordinates that contains wild card.
	 * @return A {@link TIntSet} of the matched partition ids.
	 */
	protected TIntSet getMatchedPartitionIds(int[] coordinatesWithWildcard) {
		// An exact hit is only possible when the lookup key equals a stored point. That happens
		// when no wildcard remains or when the wildcarded array itself was once mapped. A miss
		// (-1) falls back to a linear scan over all known partitions.
		final int pid = this.coordinatesToPartitionId.getPosition(coordinatesWithWildcard);
		if (pid == -1) {
			return slowGetPossiblePartitionIds(coordinatesWithWildcard);
		}

		return new QIntSingletonSet(pid);
	}

	/**
	 * Finds all the partitions whose coordinates match the provided coordinates.
	 * @param wildCardedCoordinates Coordinates that may contain wild cards.
	 * @return A {@link TIntSet} of the ids of the matching partitions.
	 */
	protected TIntSet slowGetPossiblePartitionIds(int[] wildCardedCoordinates) {
		// The scan costs one read and compare per known partition, so it grows with the number of
		// ids mapped so far.
		TIntSet matchIds = new QIntSet(-2);
		final int numberPartitions = this.coordinatesToPartitionId.size();

		for (int pid = 0; pid < numberPartitions; pid++) {
			// The read array is only compared here and never modified.
			if (matchCoordinates(wildCardedCoordinates, this.coordinatesToPartitionId.read(pid))) {
				matchIds.add(pid);
			}
		}

		return matchIds;
	}

	/**
	 * Checks if the coordinates that may contain wild card are matching other coordinates.
	 * @param matchingCoordinates Coordinates that may contain {@link #WILDCARD_VALUE}.
	 * @param referenceCoordinates Coordinates that don't contain {@link #WILDCARD_VALUE}.
	 * @return <code>true</code> if all the non wild card values of "matchingCoordinates" are equal to their
	 * counter parts in "referenceCoordinates", <code>false</code> otherwise.
	 */
	protected static boolean matchCoordinates(int[] matchingCoordinates, int[] referenceCoordinates) {
		for (int i = 0; i < matchingCoordinates.length; i++) {
			// A wildcard position matches anything. For example, {2, -1} matches both {2, 0} and
			// {2, 5} but not {3, 0}. The reference array must be at least as long as the matching
			// one.
			if (matchingCoordinates[i] != WILDCARD_VALUE
					&& matchingCoordinates[i] != referenceCoordinates[i]) {
				return false;
			}
		}

		return true;
	}

	@Override
	public String toHumanString(final IFieldNameSupplier fieldNameSupplier) {
		final StringBuilder sb = new StringBuilder(cartesianPart.getHumanString(fieldNameSupplier));
		// The separator is added only when the cartesian part printed something, so an empty
		// cartesian part shows only the other part.
		if(sb.length() > 0) {
			sb.append(" X ");
		}

		getHumanStringOfOtherPart(sb, fieldNameSupplier);

		return sb.toString();
	}

	/**
	 * Builds the human string for the sub partitioning which is not cartesian.
	 *
	 * @param sb The string builder to which to append the human representation <b>of the sub partitioning which is not cartesian</b>
	 * @param fieldNameSupplier A supplier of human readable string for field ids.
	 */
	protected abstract void getHumanStringOfOtherPart(StringBuilder sb, IFieldNameSupplier fieldNameSupplier);

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		final APartitioningWithCartesianAsSubPartitioning that = (APartitioningWithCartesianAsSubPartitioning) o;
		// Only the cartesian part is compared, and the dictionary contents are ignored. Subclasses
		// with extra state may need their own equality.
		return cartesianPart.equals(that.cartesianPart);
	}

	@Override
	public int hashCode() {
		return this.cartesianPart.hashCode();
	}

	@Override
	public AMemoryStatistic getMemoryStatistic(final IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
		return new DefaultMemoryStatistic.Builder()
				.withName("Partitioning")
				.withCreatorClasses(this.getClass())
				.withChildren(this.coordinatesToPartitionId.getMemoryStatistic(blockIdsCollector)).build();
	}

	/**
	 * Class handling the cartesian part of the partitioning.
	 *
	 */
	public static class CartesianSubPartitioning extends APartitioningWithMultipleStandalonePartitionings {
		/** Instance which can be used to represent an empty cartesian sub partitioning */
		public static final CartesianSubPartitioning EMPTY_INSTANCE = new CartesianSubPartitioning(new int[0], new IntIntFunction[0]);

		/**
		 * Constructor
		 *
		 * @param fields The fields partitioned
		 * @param functions The functions applied to the fields to partition them. The nth function applies to the nth field in {@link #fields}.
		 */
		public CartesianSubPartitioning(final int[] fields, final IntIntFunction[] functions) {
			super(fields, functions);
		}

		@Override
		public String toString() {
			return this.getClass().getSimpleName() + "{" + getHumanString(PositionToStringFieldSupplier.INSTANCE) + "}";
		}

		/**
		 *
		 * @param other The other cartesian sub partitioning.
		 * @param fieldIdsTranslation A map from the field ids of the other partitioning to the field ids of this one.
		 * @return <code>true</code> if every partitioning field of <code>this</code> partitioning is implied by a field of the <code>other</code> one, <code>false</code> otherwise.
		 * @see #isImpliedBy(int[], IntIntFunction[], TIntIntMap)
		 */
		protected boolean isImpliedBy(final CartesianSubPartitioning other, TIntIntMap fieldIdsTranslation) {
			return isImpliedBy(other.fields, other.functions, fieldIdsTranslation);
		}
	}
}
