package com.ixdaro.tech.partitioning.internal.impl;

import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.partitioning.api.function.IPartitioningFunctionDescription;
import com.ixdaro.tech.partitioning.api.function.IntIntFunction;
import com.ixdaro.tech.partitioning.api.function.impl.ConstantFunctionDescription;
import com.ixdaro.tech.partitioning.api.function.impl.IdentityFunctionDescription;
import com.ixdaro.tech.partitioning.api.function.impl.ModuloFunctionDescription;

import gnu.trove.map.TIntIntMap;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;

/**
 * The partitioning functions and helpers shared by the partitionings.
 */
public final class PartitioningUtil {

	/** Cardinality of a function whose number of results is not known. */
	private static final int UNKNOWN_CARDINALITY = -999;

	private PartitioningUtil() {
		// Static helpers only.
	}

	/**
	 * @param modulo the modulo, at least 2
	 * @return the function giving the remainder of its input divided by the modulo
	 */
	public static ModuloFunction createModuloFunction(final int modulo) {
		// The constructor validates the modulo through ModuloFunctionDescription, so a bad value
		// throws here.
		return new ModuloFunction(modulo);
	}

	/**
	 * @param description a function description
	 * @return whether the function puts every value in the same partition
	 */
	public static boolean isConstantFunctionPartitioning(final IPartitioningFunctionDescription description) {
		// Builds the function to test its class, so any description whose function is a
		// ConstantFunction counts.
		return description.toFunction() instanceof ConstantFunction;
	}

	/**
	 * Sorts the fields between two positions, moving each function with its field.
	 *
	 * @param fields the fields
	 * @param functions the function of each field
	 * @param from the first position (inclusive)
	 * @param to the last position (exclusive)
	 */
	public static void sortFieldsAndFunctions(
			final int[] fields,
			final IntIntFunction[] functions,
			final int from,
			final int to) {
		// Insertion sort: the partitionings have few fields.
		for (int i = from + 1; i < to; ++i) {
			// Saved first because shifting the larger entries right overwrites position i.
			final int field = fields[i];
			final IntIntFunction function = functions[i];
			int j = i - 1;
			// Strict comparison keeps equal fields in their first order, each with its function.
			// Fields [3, 1, 2] become [1, 2, 3].
			while (j >= from && fields[j] > field) {
				fields[j + 1] = fields[j];
				functions[j + 1] = functions[j];
				--j;
			}
			fields[j + 1] = field;
			functions[j + 1] = function;
		}
	}

	/**
	 * Rewrites a dictionary of partition coordinates for translated fields: each partition keeps
	 * its id, and its coordinates are reordered in the order of the new fields.
	 *
	 * @param dictionary the coordinates of each partition, in the order of {@code fields}
	 * @param fields the fields of the coordinates
	 * @param translatedFields the translated fields, in the order of the new coordinates
	 * @param fieldMapping the translation of the fields
	 * @return the new dictionary
	 */
	public static IWritableDictionary<int[]> translateDictionary(
			final IWritableDictionary<int[]> dictionary,
			final int[] fields,
			final int[] translatedFields,
			final TIntIntMap fieldMapping) {
		// Position in the old coordinates of each new coordinate.
		final int[] sourcePositions = new int[translatedFields.length];
		// Fields [5, 7] mapped to 2 and 9, with translated fields [9, 2], give source positions
		// [1, 0], so coordinates [a, b] become [b, a].
		for (int j = 0; j < translatedFields.length; ++j) {
			sourcePositions[j] = -1;
			for (int i = 0; i < fields.length; ++i) {
				// The first old field translating to the new one wins.
				if (fieldMapping.get(fields[i]) == translatedFields[j]) {
					sourcePositions[j] = i;
					break;
				}
			}
			// Any new field with no source aborts before the new dictionary is built.
			if (sourcePositions[j] < 0) {
				throw new IllegalArgumentException("The field " + translatedFields[j] + " is not a translation of " + Arrays.toString(fields));
			}
		}
		final IWritableDictionary<int[]> translated =
				APartitioningWithCartesianAsSubPartitioning.createDefaultDictionary(translatedFields.length);
		final int size = dictionary.size();
		// Partitions are added in id order to an empty dictionary, which is how each keeps its id.
		// The assert checks this only when assertions are enabled.
		for (int pid = 0; pid < size; ++pid) {
			final int[] coordinates = dictionary.read(pid);
			final int[] newCoordinates = new int[translatedFields.length];
			for (int j = 0; j < newCoordinates.length; ++j) {
				newCoordinates[j] = coordinates[sourcePositions[j]];
			}
			final int newPid = translated.map(newCoordinates);
			assert newPid == pid : "Partition " + pid + " became " + newPid;
		}
		return translated;
	}

	/**
	 * The function that puts every value in the same partition, 0.
	 */
	public static final class ConstantFunction implements IntIntFunction, Serializable {

		private static final long serialVersionUID = 1L;

		/** The only instance. */
		public static final ConstantFunction INSTANCE = new ConstantFunction();

		private ConstantFunction() {
		}

		@Override
		public int compute(final int input) {
			return 0;
		}

		@Override
		public int compute(final IntIntFunction other, final int input) {
			return 0;
		}

		@Override
		public boolean isInvertible() {
			return false;
		}

		@Override
		public int inverse(final int input) {
			throw new UnsupportedOperationException("A constant function cannot be inverted.");
		}

		@Override
		public int getCardinality() {
			return 1;
		}

		@Override
		public boolean isFunctionOf(final IntIntFunction other) {
			// Its result never depends on the other function's result.
			return true;
		}

		@Override
		public String toHumanString(final Collection<String> fieldNames) {
			return getDescription().toHumanString(fieldNames);
		}

		@Override
		public IPartitioningFunctionDescription getDescription() {
			return ConstantFunctionDescription.INSTANCE;
		}

		@Override
		public String toString() {
			return ConstantFunctionDescription.FUNCTION_NAME;
		}

		/**
		 * Keeps deserialization from creating a second instance. The class has no equals, so
		 * instances compare by identity.
		 */
		private Object readResolve() {
			return INSTANCE;
		}
	}

	/**
	 * The function that puts each value in its own partition: the partition is the value.
	 */
	public static final class IdentityFunction implements IntIntFunction, Serializable {

		private static final long serialVersionUID = 1L;

		/** The only instance. */
		public static final IdentityFunction INSTANCE = new IdentityFunction();

		private IdentityFunction() {
		}

		@Override
		public int compute(final int input) {
			checkInputPartitioningValue(input);
			return input;
		}

		@Override
		public int compute(final IntIntFunction other, final int input) {
			// The identity is only a function of an invertible function.
			return compute(other.inverse(input));
		}

		@Override
		public boolean isInvertible() {
			return true;
		}

		@Override
		public int inverse(final int input) {
			return input;
		}

		@Override
		public int getCardinality() {
			// The results are the inputs themselves, so their number is not bounded by this
			// function.
			return UNKNOWN_CARDINALITY;
		}

		@Override
		public boolean isFunctionOf(final IntIntFunction other) {
			// Only an invertible function's result gives back the value this function needs.
			return other.isInvertible();
		}

		@Override
		public String toHumanString(final Collection<String> fieldNames) {
			return getDescription().toHumanString(fieldNames);
		}

		@Override
		public IPartitioningFunctionDescription getDescription() {
			return IdentityFunctionDescription.INSTANCE;
		}

		@Override
		public String toString() {
			return IdentityFunctionDescription.FUNCTION_NAME;
		}

		private Object readResolve() {
			return INSTANCE;
		}
	}

	/**
	 * The function that puts a value in the partition of its remainder divided by the modulo.
	 */
	public static final class ModuloFunction implements IntIntFunction, Serializable {

		private static final long serialVersionUID = 1L;

		/** The modulo. */
		private final int modulo;

		/**
		 * @param modulo the modulo, at least 2
		 */
		public ModuloFunction(final int modulo) {
			ModuloFunctionDescription.validate(modulo);
			this.modulo = modulo;
		}

		/** @return the modulo. */
		public int getModulo() {
			return this.modulo;
		}

		@Override
		public int compute(final int input) {
			checkInputPartitioningValue(input);
			// For non-negative inputs the result is 0 to modulo - 1: 17 with modulo 5 gives 2.
			return input % this.modulo;
		}

		@Override
		public int compute(final IntIntFunction other, final int input) {
			// An invertible other function gives back the original value first. Otherwise, with
			// the other modulo 10 and this modulo 5, 17 gives 7, and 7 gives 2, as 17 does.
			if (other.isInvertible()) {
				return compute(other.inverse(input));
			}
			// The other function is a modulo of a multiple of this modulo: its result has the
			// same remainder.
			return compute(input);
		}

		@Override
		public boolean isInvertible() {
			return false;
		}

		@Override
		public int inverse(final int input) {
			throw new UnsupportedOperationException("A modulo function cannot be inverted.");
		}

		@Override
		public int getCardinality() {
			return this.modulo;
		}

		@Override
		public boolean isFunctionOf(final IntIntFunction other) {
			// Modulo 5 is a function of modulo 10, as 10 % 5 == 0, but not of modulo 4.
			return other.isInvertible()
					|| (other instanceof ModuloFunction otherModulo && otherModulo.modulo % this.modulo == 0);
		}

		@Override
		public String toHumanString(final Collection<String> fieldNames) {
			return getDescription().toHumanString(fieldNames);
		}

		@Override
		public IPartitioningFunctionDescription getDescription() {
			return new ModuloFunctionDescription(this.modulo);
		}

		@Override
		public boolean equals(final Object obj) {
			// Instances are not shared, unlike the constant and identity functions, so equality
			// and hash go by the modulo.
			return obj instanceof ModuloFunction other && other.modulo == this.modulo;
		}

		@Override
		public int hashCode() {
			return Integer.hashCode(this.modulo);
		}

		@Override
		public String toString() {
			return ModuloFunctionDescription.FUNCTION_NAME + this.modulo;
		}
	}
}
