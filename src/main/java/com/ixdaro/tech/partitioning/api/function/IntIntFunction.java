package com.ixdaro.tech.partitioning.api.function;

import java.util.Collection;
import java.util.Collections;

/**
 * A function used to create a partitioning column. This function converts an integer into
 * another one, such that two different values can have the same value after conversion.
 */
public interface IntIntFunction {
	/**
	 * Apply the function on an input value.
	 *
	 * @param input is the input value
	 * @return the result of applying this function on the input value
	 */
	int compute(int input);

	/**
	 * Apply other function and then this function on an input value.
	 *
	 * @param other is the other function to apply
	 * @param input is the input value
	 * @return the result of applying functions on the input value
	 */
	int compute(IntIntFunction other, int input);

	/**
	 * <p> Returns TRUE if the current function is a bijection, i.e. if there is a function that 
	 * take as input the result of this function computation, and outputs the initial input value.</p> 
	 * <p> If this function returns TRUE, then {@link #inverse(int)} can be called to get 
	 * the initial input value back.</p>
	 *
	 * @return TRUE if the function is invertible, FALSE otherwise.
	 */
	boolean isInvertible();

	/**
	 * <p> Returns the input value that produced the given output, for a function that is invertible,
	 * as returned by the {@link #isInvertible()} function.</p>
	 *
	 * @param input the output of the current function
	 * @return the associated original value.
	 */
	int inverse(int input);

	/**
	 * Returns the cardinality of this function. This is the number of possible results for this
	 * function.
	 *
	 * @return the number of possible results for the function.
	 */
	int getCardinality();

	/**
	 * Tells whether this function is a function of the given one.
	 *
	 * @param other is the other function.
	 * @return TRUE if and only if this function is a function of the given one.
	 */
	boolean isFunctionOf(final IntIntFunction other);
	
	/**
	 * Returns a human-readable string that represents this function (the entirety of its algorithm),
	 * and is properly augmented with given field name.
	 *
	 * <p>Can be used to store part of the columnar index description.
	 *
	 * @param fieldName the name of the field this function operates on.
	 * @return a human-readable string representing this function.
	 */
	default String toHumanString(final String fieldName) {
		// The single-name form delegates to the collection form. Implementations render one field
		// or several in a single place, so the output stays consistent.
		return this.toHumanString(Collections.singleton(fieldName));
	}

	/**
	 * Returns a human-readable string that represents this function (the entirety of its algorithm),
	 * and is properly augmented with given field name.
	 *
	 * <p>Can be used to store part of the columnar index description.
	 *
	 * @param fieldNames names of the fields this function operates on.
	 * @return a human-readable string representing this function.
	 */
	String toHumanString(final Collection<String> fieldNames);
	
	/**
	 * Returns the description of this functions.
	 * 
	 * @return the function description.
	 */
	IPartitioningFunctionDescription getDescription();

	/**
	 * Asserts that the given partitioning value is not negative.
	 */
	default void checkInputPartitioningValue(int inputPartitioningValue) {
		// This only runs when assertions are enabled. Without them, a negative value passes
		// silently, so this check does not replace validating the input.
		assert inputPartitioningValue >= 0 : "Negative value received: " + inputPartitioningValue;
	}
}
