package com.ixdaro.tech.core.internal.function;

/**
 * Represents a function that produces a float-valued result.  This is the
 * {@code float}-producing primitive specialization for
 * {@link Function}.
 * <p>
 * <p>This is a functional interface whose functional method is
 * {@link #applyAsFloat(Object)}.
 *
 * @param <T> the type of the input to the function
 *
 * @see ToDoubleFunction
 * @see ToIntFunction
 * @see ToLongFunction
 */
@FunctionalInterface
public interface ToFloatFunction<T> {
	/**
	 * Applies this function to the given argument.
	 *
	 * @param value the function argument
	 * @return the function result
	 */
	float applyAsFloat(T value);
}
