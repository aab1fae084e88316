package com.ixdaro.tech.core.internal.trove;

/**
 * A map from an int key to several int values, held in a list of type {@code L}.
 *
 * @param <L> the type of the lists of values
 */
public interface IIntIntMultiMap<L> {

	/** Tells whether the key has values. */
	boolean containsKey(int key);

	/** Gets the keys that have values. */
	int[] keys();

	/** Gets the values of a key, or {@code null}. */
	L get(int key);

	/**
	 * Sets the values of a key.
	 *
	 * @return the previous values of the key, or {@code null}
	 */
	L put(int key, L values);

	/**
	 * Removes a key and its values.
	 *
	 * @return the removed values, or {@code null}
	 */
	L remove(int key);

	/** Tells whether no key has values. */
	boolean isEmpty();
}
