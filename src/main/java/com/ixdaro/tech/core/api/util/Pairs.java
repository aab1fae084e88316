package com.ixdaro.tech.core.api.util;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Utility class for {@link IPair}-related. This is used to ease the construction of map-like data
 * structures of size comprised between 1 and 4.
 */
public final class Pairs {

	/** Private constructor of this utility class. */
	private Pairs() {
		// Utility class
	}

	/**
	 * Creates a list containing a single Pair.
	 *
	 * @param left
	 *            pair's left
	 * @param right
	 *            pair's right
	 * @param <U>
	 *            pair's left class
	 * @param <T>
	 *            pair's right class
	 * @return list containing (left, right)
	 */
	public static <U, T> List<IPair<U, T>> of(
			final U left,
			final T right) {
		// List.of returns an unmodifiable list, so callers cannot add or remove pairs. The Pair
		// elements are never null, so List.of accepts them.
		return List.of(new Pair<>(left, right));
	}

	/**
	 * Creates a list containing two Pairs.
	 *
	 * @param left1
	 *            first pair's left
	 * @param right1
	 *            first pair's right
	 * @param left2
	 *            second pair's left
	 * @param right2
	 *            second pair's right
	 * @param <U>
	 *            pairs' left class
	 * @param <T>
	 *            pairs' right class
	 * @return list containing (left1, right1) and (left2, right2)
	 */
	public static <U, T> List<IPair<U, T>> of(
			final U left1,
			final T right1,
			final U left2,
			final T right2) {
		// Pairs keep argument order: (left1, right1) comes first. This matters for findFirst when
		// two lefts are equal.
		return List.of(new Pair<>(left1, right1), new Pair<>(left2, right2));
	}

	/**
	 * Creates a list containing three Pairs.
	 *
	 * @param left1
	 *            first pair's left
	 * @param right1
	 *            first pair's right
	 * @param left2
	 *            second pair's left
	 * @param right2
	 *            second pair's right
	 * @param left3
	 *            third pair's left
	 * @param right3
	 *            third pair's right
	 * @param <U>
	 *            pairs' left class
	 * @param <T>
	 *            pairs' right class
	 * @return list containing (left1, right1), (left2, right2) and (left3, right3)
	 */
	public static <U, T> List<IPair<U, T>> of(
			final U left1,
			final T right1,
			final U left2,
			final T right2,
			final U left3,
			final T right3) {
		return List.of(new Pair<>(left1, right1), new Pair<>(left2, right2), new Pair<>(left3, right3));
	}
	
	/**
	 * Creates a list containing four Pairs.
	 *
	 * @param left1
	 *            first pair's left
	 * @param right1
	 *            first pair's right
	 * @param left2
	 *            second pair's left
	 * @param right2
	 *            second pair's right
	 * @param left3
	 *            third pair's left
	 * @param right3
	 *            third pair's right
	 * @param left4
	 *            fourth pair's left
	 * @param right4
	 *            fourth pair's right
	 * @param <U>
	 *            pairs' left class
	 * @param <T>
	 *            pairs' right class
	 * @return list containing (left1, right1), (left2, right2), (left3, right3) and (left4, right4)
	 */
	public static <U, T> List<IPair<U, T>> of(
			final U left1,
			final T right1,
			final U left2,
			final T right2,
			final U left3,
			final T right3,
			final U left4,
			final T right4) {
		return List.of(new Pair<>(left1, right1), new Pair<>(left2, right2), new Pair<>(left3, right3), new Pair<>(left4, right4));
	}

	/**
	 * Creates a list containing a variable number of {@link Pair}.
	 *
	 * @param entries
	 *          map entries to be turned into pairs
	 * @param <U>
	 *            pairs' left class
	 * @param <T>
	 *            pairs' right class
	 * @return the corresponding list of pairs
	 */
	@SafeVarargs
	public static <U, T> List<IPair<U, T>> ofEntries(
			final Map.Entry<U, T>... entries) {
		// Each entry is copied into a new Pair, so later changes to the entries do not reach the
		// list. No entries give an empty list. Unlike the fixed-size overloads, this list comes
		// from Collectors.toList, not List.of.
		return Arrays.stream(entries).map(e -> new Pair<>(e.getKey(), e.getValue())).collect(Collectors.toList());
	}

	/**
	 * Finds an element pair from a list of pairs based on its left part.
	 *
	 * @param pairs
	 *            the list of pairs to search in
	 * @param left
	 *            the left part of the searched pair
	 * @param <U>
	 *            pairs' left class
	 * @param <T>
	 *            pairs' right class
	 * @param <L>
	 *            the left part type
	 * @return the right part corresponding to the pair element
	 */
	public static <L, U extends L, T> Optional<T> findFirst(
			final List<IPair<U, T>> pairs,
			final L left) {
		// Pairs are scanned in list order, and the first pair whose left equals the searched value
		// wins. When nothing matches, the result is an empty Optional rather than null.
		return pairs.stream().filter(p -> p.getLeft().equals(left)).map(IPair::getRight).findFirst();
	}
}
