package com.ixdaro.tech.core.internal.function;

/**
 * Represents a predicate (boolean-valued function) of two {@code int}-valued arguments.
 * This is the two-arity specialization of {@link Predicate}.
 * <p>
 * This is a functional interface whose functional method is {@link #test(int, int)}.
 *
 * @see Predicate
 */
@FunctionalInterface
public interface BiIntPredicate {

	/**
	 * Evaluates this predicate on the given arguments.
	 *
	 * @param first the first input argument
	 * @param second the second input argument
	 * @return {@code true} if the input arguments match the predicate, otherwise {@code false}
	 */
	boolean test(int first, int second);
}
