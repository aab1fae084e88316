package com.ixdaro.tech.core.internal.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.function.IntFunction;
import java.util.stream.IntStream;

/** Utilities on {@link List lists}. */
public final class ListUtil {

	private ListUtil() {}

	/**
	 * Iterates over a list iterator backward, from the end of its list to its start.
	 *
	 * @param <T> the type of the elements
	 */
	public static class ReverseIterator<T> implements Iterator<T> {

		/** The underlying iterator, moved backward. */
		protected final ListIterator<? extends T> iterator;

		/**
		 * Constructor.
		 *
		 * @param iterator the iterator of the list, moved to the end of the list first
		 */
		public ReverseIterator(final ListIterator<? extends T> iterator) {
			// The given iterator may start anywhere, so it is first moved forward to the end. This
			// takes one step per remaining element.
			while (iterator.hasNext()) {
				iterator.next();
			}
			this.iterator = iterator;
		}

		@Override
		public boolean hasNext() {
			// Going backward, hasNext is answered by hasPrevious, so an empty list gives false at
			// once.
			return this.iterator.hasPrevious();
		}

		@Override
		public T next() {
			return this.iterator.previous();
		}

		@Override
		public void remove() {
			// Removes the element last returned by previous(). The ListIterator rules apply, so a
			// second call, or a call before next, throws IllegalStateException.
			this.iterator.remove();
		}
	}

	/**
	 * Iterates over a list backward, from its last element to its first one. The iterator can remove
	 * the element it returned from the list.
	 *
	 * @param list the list
	 * @param <T> the type of the elements
	 * @return the iterator
	 */
	public static <T> Iterator<T> reverseIterator(final List<? extends T> list) {
		// Starting at index size puts the iterator at the end already, so the constructor loop
		// does nothing.
		return new ReverseIterator<>(list.listIterator(list.size()));
	}

	/**
	 * Copies a collection into an unmodifiable list, {@code null} giving the empty list.
	 *
	 * @param collection the collection, possibly {@code null} or holding {@code null}
	 * @param <T> the type of the elements
	 * @return the copy
	 */
	public static <T> List<T> safeCopyOf(final Collection<? extends T> collection) {
		// Because the elements are copied, later changes to the source do not show in the returned
		// list.
		return collection == null
				? Collections.emptyList()
				: Collections.unmodifiableList(new ArrayList<>(collection));
	}

	/**
	 * Gets the last element of a list.
	 *
	 * @param list the list
	 * @param <T> the type of the elements
	 * @return the last element, {@code null} for an empty list
	 */
	public static <T> T getLast(final List<T> list) {
		// An empty list and a list whose last element is null both give null.
		return list.isEmpty() ? null : list.get(list.size() - 1);
	}

	/**
	 * Creates the unmodifiable list of the elements created for the indexes from 0 to a size.
	 *
	 * @param size the number of elements
	 * @param generator the creation of the element at an index
	 * @param <T> the type of the elements
	 * @return the list
	 */
	public static <T> List<T> of(final int size, final IntFunction<? extends T> generator) {
		// A size of zero or less gives an empty list, since the range is then empty.
		return IntStream.range(0, size).<T>mapToObj(generator).toList();
	}

	/**
	 * Creates a modifiable list of a first element followed by others.
	 *
	 * @param first the first element
	 * @param others the other elements
	 * @param <T> the type of the elements
	 * @return the list
	 */
	@SafeVarargs
	public static <T> List<T> toList(final T first, final T... others) {
		// Unlike safeCopyOf and of, the result can be modified. A null others array throws
		// NullPointerException.
		final List<T> list = new ArrayList<>(others.length + 1);
		list.add(first);
		Collections.addAll(list, others);
		return list;
	}

	/**
	 * Copies a collection into a modifiable list.
	 *
	 * @param collection the collection
	 * @param <T> the type of the elements
	 * @return the list, in the iteration order of the collection
	 */
	public static <T> List<T> asList(final Collection<? extends T> collection) {
		// Unlike safeCopyOf, a null collection throws NullPointerException here.
		return new ArrayList<>(collection);
	}
}
