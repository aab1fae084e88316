package com.ixdaro.tech.core.internal.function;

/**
 * Represents an operation that accepts a int-valued first and int-valued second arguments.
 * <p>
 * This is the two-int-arity specialization of {@link Consumer}.
 * <p>
 * This is a functional interface whose functional method is {@link #accept(int, int)}.
 *
 * @see Consumer
 */
@FunctionalInterface
public interface BiIntConsumer {

	/**
	 * Performs this operation on the given arguments.
	 *
	 * @param first first argument
	 * @param second second argument
	 */
	void accept(int first, int second);
}
