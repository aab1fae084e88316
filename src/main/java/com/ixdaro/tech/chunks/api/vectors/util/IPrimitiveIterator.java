package com.ixdaro.tech.chunks.api.vectors.util;

import com.ixdaro.tech.chunks.api.vectors.ITransientVector;

/**
 * Iterator over primitive types.
 *
 */
public interface IPrimitiveIterator {

	/**
	 * @return {@code true} if the iteration has more elements.
	 */
	boolean hasNext();

	/**
	 * Returns the next element as an int; callers pick the typed accessor that matches the vector,
	 * and each call advances the iteration.
	 */
	int nextInt();

	/**
	 * Long counterpart of nextInt; it advances the iteration the same way.
	 */
	long nextLong();

	float nextFloat();

	double nextDouble();

	/**
	 * @return the underlying vector iterated over.
	 */
	ITransientVector getUnderlyingArray();

}
