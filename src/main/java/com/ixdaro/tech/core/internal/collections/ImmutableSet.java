package com.ixdaro.tech.core.internal.collections;

import java.util.Collection;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * An immutable set.
 *
 * <p>Each function returns a new set or transform the elements of this set.
 *
 * @param <E> Type of the elements of the set
 */
public interface ImmutableSet<E> extends ImmutableCollection<E> {
  /**
   * Adds the element to the set.
   *
   * @param item The item to add
   * @return The set, with added item
   */
  @Override
  ImmutableSet<E> add(E item);

  /**
   * Adds the items to the set.
   *
   * @param first The first item to add
   * @param second The second item to add
   * @param rest The rest of the items to add
   * @return The set, with added items
   */
  @Override
  ImmutableSet<E> add(E first, E second, E... rest);

  <R> ImmutableSet<R> map(Function<E, R> mapper);

  /**
   * Maps every element of this set to an iterable and gathers the results into a set.
   *
   * @param mapper The function computing an iterable from each element
   * @return The set of all the elements produced by the mapper.
   */
  @Override
  <R> ImmutableSet<R> flatMap(Function<E, Iterable<R>> mapper);

  ImmutableList<E> toList();

  Set<E> toSet();

  /**
   * Selects all elements of this set which satisfy the predicate.
   *
   * <h2>Signature</h2>
   *
   * <p>ImmutableSet[T]::filter(exits: Predicate[T]): ImmutableSet[T]
   */
  ImmutableSet<E> filter(Predicate<E> predicate);

  /**
   * Makes an immutable map from a list of elements. The keys are elements themselves.
   *
   * <h2>Signature</h2>
   *
   * <p>ImmutableSet[T]::toMap(fun: T => V): ImmutableMap[T, V]
   */
  <V> ImmutableMap<E, V> toMap(Function<E, V> fun);

  /**
   * Appends then returns all the elements of the given Java collection
   *
   * @return Union of the given collection and this set.
   */
  @Override
  ImmutableSet<E> addAll(Collection<? extends E> items);

  /**
   * Appends then returns all the elements of the given set
   *
   * @return Union of the given set and this set.
   */
  default ImmutableSet<E> addAll(ImmutableSet<E> set) {
    // Duplicates between the two sets appear once in the result.
    return addAll(set.toCollection());
  }

  /**
   * Appends all the elements of the given collection
   *
   * @return Union of the given collection and this set.
   */
  @Override
  default ImmutableSet<E> addAll(ImmutableCollection<E> c) {
    // Overrides the collection version so that adding any collection to a set yields a set.
    return addAll(c.toCollection());
  }

  default ImmutableSet<E> debug(String prefix) {
    // Prints to standard output and returns this for use inside a call chain.
    System.out.println(prefix + this);
    return this;
  }

  /**
   * Converts the set into a string.
   *
   * @param separator String to add between each element.
   * @return The set converted into string, using the separator string.
   */
  default String join(String separator) {
    // Element order in the string is that of toList.
    return toList().join(separator);
  }
}
