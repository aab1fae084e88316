package com.ixdaro.tech.aggregation.internal.impl;

import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.chunks.api.types.ContentType;
import com.ixdaro.tech.chunks.api.types.Types;

import java.util.List;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * Utility methods for aggregation methods that support vectors.
 *
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class AggregationUtils {

	/**
	 * Ordered list of numerical vector types.
	 */
	static final List<ContentType> ORDERED_NUMERICAL_VECTOR_TYPES =
			List.of(ContentType.INTEGER_ARRAY, ContentType.LONG_ARRAY, ContentType.FLOAT_ARRAY, ContentType.DOUBLE_ARRAY);

	/**
	 * Ordered list of numerical types.
	 */
	static final List<ContentType> ORDERED_NUMERICAL_TYPES =
			List.of(ContentType.INTEGER, ContentType.LONG, ContentType.FLOAT, ContentType.DOUBLE);

	/**
	 * Finds the widest numerical type
	 *
	 * @param types of a list of objects containing numerical or objects types
	 * @return the widest type of the given types
	 * @throws IllegalArgumentException if none of the given types is numerical
	 */
	static ContentType getWidestNumericalType(int... types) {
		// Starts below every valid index so that a list of only non-numerical types stays negative
		// and is rejected below.
		int widestNumericalTypeIndex = -1;
		for (final int type : types) {
			// indexOf returns -1 for types outside the list, so OBJECT or other types never win
			// over a numerical one; for INTEGER and DOUBLE the result is index 3, DOUBLE.
			final int indexInTypeList = ORDERED_NUMERICAL_TYPES.indexOf(ContentType.fromType(type));
			widestNumericalTypeIndex = Math.max(widestNumericalTypeIndex, indexInTypeList);
		}
		if (widestNumericalTypeIndex < 0) {
			throw new IllegalArgumentException(Types.toString(types));
		}
		return ORDERED_NUMERICAL_TYPES.get(widestNumericalTypeIndex);
	}

	/**
	 * Finds the widest numerical vector type
	 *
	 * @param types of a list of objects containing numerical vectors or objects types
	 * @return the widest type of the given types
	 * @throws IllegalArgumentException if none of the given types is a numerical vector
	 */
	static ContentType getWidestNumericalVectorType(int... types) {
		// Same scheme as the scalar case: -1 survives only if no type is a numerical vector.
		int widestVectorNumericalTypeIndex = -1;
		for (final int type : types) {
			final int indexInVectorTypeList =
					ORDERED_NUMERICAL_VECTOR_TYPES.indexOf(ContentType.fromType(type));
			// For INTEGER_ARRAY and FLOAT_ARRAY the indices are 0 and 2, so FLOAT_ARRAY is
			// returned.
			widestVectorNumericalTypeIndex = Math.max(widestVectorNumericalTypeIndex, indexInVectorTypeList);
		}
		if (widestVectorNumericalTypeIndex < 0) {
			throw new IllegalArgumentException(Types.toString(types));
		}
		return ORDERED_NUMERICAL_VECTOR_TYPES.get(widestVectorNumericalTypeIndex);
	}

	/**
	 * @param facts Facts variable
	 * @param size  Size of the facts
	 * @return Whether any of the cell is null
	 */
	public static boolean hasNull(IPositionalReader facts, int size) {
		// Stops at the first null; a size of zero returns false.
		for (int j = 0; j < size; j++) {
			if (facts.isNull(j)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * For scalar doubles, return the product of all the items.
	 *
	 * @param facts Facts variable
	 * @param size  Size of the facts
	 * @return The product
	 */
	public static double product(IPositionalReader facts, int size) {
		// Starts at the multiplicative identity, so a size of zero yields 1.0; null cells are read
		// as whatever readDouble returns for them.
		double product = 1;
		for (int k = 0; k < size; k++) {
			product *= facts.readDouble(k);
		}
		return product;
	}

	static void validateCopySourceType(
			Class<?> klass,
			int sourceType,
			int expectedType) {
		// Copy-type functions write source values as they are, so any type difference is rejected
		// before aggregation starts.
		if (sourceType != expectedType) {
			throw new IllegalArgumentException(klass.getSimpleName()
					+ " is a copy-type function, which means its source type " + Types.toString(sourceType)
					+ " and aggregated type " + Types.toString(expectedType) + " must be equal.");
		}
	}

}
