package com.ixdaro.tech.core.api.util;

import java.util.Map;
import java.util.Objects;

/**
 * Mutable {@link IPair}. As a {@link Map.Entry}, its key is its left element and its value its right
 * element, and it equals any entry with equal key and value.
 *
 * @param <L> the type of the left element
 * @param <R> the type of the right element
 */
public class Pair<L, R> implements IPair<L, R> {

	private static final long serialVersionUID = 60_000L;

	/** The left element. */
	protected L left;

	/** The right element. */
	protected R right;

	/** Constructor of an empty pair, whose elements are set afterwards. */
	public Pair() {
		this(null, null);
	}

	/**
	 * Constructor.
	 *
	 * @param left the left element
	 * @param right the right element
	 */
	public Pair(final L left, final R right) {
		this.left = left;
		this.right = right;
	}

	@Override
	public L getLeft() {
		return this.left;
	}

	@Override
	public R getRight() {
		return this.right;
	}

	/**
	 * Pair is mutable and hashCode follows its elements. Changing one while the pair is a key in a
	 * hash-based map or set makes it unreachable there.
	 */
	@Override
	public L setLeft(final L left) {
		final L previous = this.left;
		this.left = left;
		return previous;
	}

	@Override
	public R setRight(final R right) {
		final R previous = this.right;
		this.right = right;
		return previous;
	}

	@Override
	public L getKey() {
		return this.left;
	}

	@Override
	public R getValue() {
		return this.right;
	}

	@Override
	public R setValue(final R value) {
		return setRight(value);
	}

	@Override
	public int hashCode() {
		// The hash code defined by Map.Entry.
		return Objects.hashCode(this.left) ^ Objects.hashCode(this.right);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		// Any Map.Entry counts, so a Pair and a map entry with equal key and value are equal and
		// share a hash code.
		if (!(obj instanceof Map.Entry<?, ?> other)) {
			return false;
		}
		return Objects.equals(this.left, other.getKey()) && Objects.equals(this.right, other.getValue());
	}

	@Override
	public String toString() {
		return "(" + this.left + ", " + this.right + ")";
	}
}
