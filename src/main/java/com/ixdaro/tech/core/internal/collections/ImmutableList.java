package com.ixdaro.tech.core.internal.collections;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * An immutable list.
 *
 * <p>Each function returns a new list or transforms the elements of this list.
 *
 * @param <E> Type of the elements of the list
 */
public interface ImmutableList<E> extends ImmutableCollection<E> {

  /**
   * Returns the element at the selected position in this list.
   *
   * @param i The index of the element
   * @return The element at the index
   * @throws IndexOutOfBoundsException If the index is out of range
   */
  E get(int i) throws IndexOutOfBoundsException;

  /**
   * Appends an element at the end of this list
   *
   * @return The list with the element added.
   */
  @Override
  ImmutableList<E> add(E item);

  /**
   * @return The list with the elements added.
   */
  @Override
  ImmutableList<E> add(E first, E second, E... rest);

  /** @return List */
  List<E> toList();

  /** @return The new list of objects */
  <R> ImmutableList<R> map(Function<E, R> mapper);

  /** @return The new list of objects */
  <R> ImmutableList<R> map(BiFunction<E, Integer, R> mapper);

  /**
   * Maps every element of this list to an iterable and concatenates the results.
   *
   * <h2>Signature</h2>
   *
   * <p>ImmutableList[T]::flatMap(mapper: T => Iterable[R]): ImmutableList[R]
   */
  @Override
  <R> ImmutableList<R> flatMap(Function<E, Iterable<R>> mapper);

  /**
   * Transforms this list into an immutable set (with no duplicates).
   *
   * <h2>Signature</h2>
   *
   * <p>ImmutableList[T]::flatMapSet(mapper: T => ImmutableSet[R]): ImmutableSet[R]
   */
  <R> ImmutableSet<R> flatMapSet(Function<E, ImmutableSet<R>> mapper);

  /**
   * Selects all elements of this list which satisfy the predicate.
   *
   * <h2>Signature</h2>
   *
   * <p>ImmutableList[T]::filter(exists: Predicate[T]): ImmutableList[T]
   */
  ImmutableList<E> filter(Predicate<E> predicate);

  /**
   * Transforms a list to a String by separating each element with the separator
   *
   * <h2>Signature</h2>
   *
   * <p>ImmutableList[T]::join(Separator: String): String
   */
  String join(String separator);

  /**
   * Removes duplicates in the list and return an immutable set.
   *
   * <h2>Signature</h2>
   *
   * <p>ImmutableList[T]::toSet: ImmutableSet[T]
   */
  ImmutableSet<E> toSet();

  /**
   * Makes an immutable map from a list of elements.
   *
   * <h2>Signature</h2>
   *
   * <p>ImmutableList[T]::toMap(keysSupplier: T => K, valuesSupplier: T => V): ImmutableMap[K, V]
   */
  <KeyT, V> ImmutableMap<KeyT, V> toMap(
      Function<E, KeyT> keysSupplier, Function<E, V> valuesSupplier);

  /**
   * Makes an immutable map from a list of elements. The keys are elements themselves.
   *
   * <h2>Signature</h2>
   *
   * <p>ImmutableList[T]::toMap(valuesSupplier: T => V): ImmutableMap[T, V]
   */
  default <V> ImmutableMap<E, V> toMap(final Function<E, V> valuesSupplier) {
    return toMap(Function.identity(), valuesSupplier);
  }

  /**
   * Returns the last element of this list.
   *
   * @return The last element
   * @throws NoSuchElementException If the list is empty
   */
  E last() throws NoSuchElementException;

  /**
   * Sorts this list according to a Comparator.
   *
   * <h2>Signature</h2>
   *
   * <p>ImmutableList[T]::sort(cp: Comparator[T]): ImmutableList[T]
   *
   * @param cp The comparator provided
   * @return The sorted list
   */
  ImmutableList<E> sort(Comparator<E> cp);

  /**
   * Appends all the elements of the given Java collection
   *
   * @return The list with concatenated elements.
   */
  @Override
  ImmutableList<E> addAll(Collection<? extends E> items);

  /**
   * Appends all the elements of the given list
   *
   * @return The list with concatenated elements.
   */
  default ImmutableList<E> addAll(ImmutableList<E> items) {
    return addAll(items.toCollection());
  }

  /**
   * Appends all the elements of the given array
   *
   * @return The list with concatenated elements.
   */
  @Override
  default ImmutableList<E> addAll(E[] items) {
    return addAll(Arrays.asList(items));
  }

  /** @return List */
  @Override
  default Collection<E> toCollection() {
    return toList();
  }

  /**
   * Retrieves elements that are only those of a specific type.
   *
   * <h2>Signature</h2>
   *
   * <p>ImmutableList[T]::filterByClass[R >: T](clazz: Class[R]): ImmutableList[R]
   *
   * @param clazz Type of the elements to retrieve
   * @return A list containing only objects for which the type is the right one
   */
  @SuppressWarnings("unchecked")
  default <R> ImmutableList<R> filterByClass(final Class<R> clazz) {
    // The cast holds because only elements assignable to clazz are kept; a null element throws
    // NullPointerException from getClass.
    return (ImmutableList<R>) filter(o -> clazz.isAssignableFrom(o.getClass()));
  }

  default int indexOf(E toFind) {
    // Null is searched with isNull because calling equals on a null toFind would throw.
    return toFind == null ? indexOf(Objects::isNull) : indexOf(toFind::equals);
  }

  default int indexOf(Predicate<E> predicate) {
    // Returns the position in iteration order, or -1 when no element matches or the list is empty.
    int i = 0;
    for (E e : this) {
      if (predicate.test(e)) {
        return i;
      }
      i++;
    }
    return -1;
  }

  @Override
  default boolean contains(E toFind) {
    // Uses equals through indexOf, so it costs a linear scan.
    return indexOf(toFind) != -1;
  }

  default ImmutableList<E> debug(String prefix) {
    // Prints to standard output and returns this, so it can sit inside a call chain.
    System.out.println(prefix + this);
    return this;
  }
}
