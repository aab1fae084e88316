package com.ixdaro.tech.core.internal.function;

import java.util.function.IntFunction;

/**
 * Represents a function that accepts two int-valued arguments and produces a result.
 * This is the two-int-arity specialization of {@link IntFunction}.
 * <p>
 * This is a functional interface whose functional method is {@link #apply(int, int)}.
 *
 * @param <K> the type of the result of the function
 *
 * @see Function
 */
@FunctionalInterface
public interface IntBiFunction<K> extends IntFunction<IntFunction<K>> {

	/**
	 * Applies this function to two int-valued function parameters and returns the result.
	 *
	 * @param first the first function parameter
	 * @param second the second function parameter
	 *
	 * @return the return value
	 */
	K apply(int first, int second);

	@Override
	default IntFunction<K> apply(final int value) {
		// Currying: apply(a).apply(b) equals apply(a, b), and a is captured for every later call.
		return v -> apply(value, v);
	}
}
