package com.ixdaro.tech.core.internal.collections;

import java.util.Arrays;
import java.util.Collection;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Predicate;

/**
 * The main interface for immutable collections, whether they are sets or lists.
 *
 * <p>All methods do not modify the collection and create instead a new collection.
 *
 * @param <E> The type of elements in the collection
 */
public interface ImmutableCollection<E> extends Iterable<E> {
  /**
   * Returns the size of the collection.
   *
   * @return The size of the collection
   */
  int size();

  /**
   * Returns a collection with the element added.
   *
   * @param item The item to add
   * @return The new collection, with the added element
   */
  ImmutableCollection<E> add(E item);

  /**
   * Returns a collection with elements added.
   *
   * @param first The first element to add
   * @param second The second element to add
   * @param rest The rest of the elements to add
   * @return The new collection, with the added elements
   */
  ImmutableCollection<E> add(E first, E second, E... rest);

  /**
   * Returns true if the item is in the collection.
   *
   * @param item The item to find
   * @return `true` if `item` was present.
   */
  boolean contains(E item);

  /**
   * Returns a non-mutable collection.
   *
   * @return The non-mutable collection
   */
  Collection<E> toCollection();

  /**
   * Creates a collection by mapping every element of this collection to an iterable and
   * concatenating the results.
   *
   * @param <R> The type of the new collection
   * @return The collection generated from this one
   */
  <R> ImmutableCollection<R> flatMap(Function<E, Iterable<R>> mapper);

  /**
   * Returns the first element of this collection.
   *
   * @return The first element
   * @throws java.util.NoSuchElementException If there are no elements in the collection
   */
  default E first() throws NoSuchElementException {
    // Uses iteration order; on an empty collection the iterator's next() throws
    // NoSuchElementException.
    return this.iterator().next();
  }

  /**
   * Returns true if the collection is empty.
   *
   * @return `true` when there is no element in the collection
   */
  default boolean isEmpty() {
    return size() == 0;
  }

  /**
   * Returns true if the collection is not empty.
   *
   * @return `true` when there is at least one element in the collection
   */
  default boolean isNotEmpty() {
    return !isEmpty();
  }

  /**
   * Appends all the elements of the given Java collection
   *
   * @return The collection with concatenated lists.
   */
  ImmutableCollection<E> addAll(Collection<? extends E> items);

  /**
   * Appends all the elements of the given collection
   *
   * @return The collection with concatenated lists.
   */
  default ImmutableCollection<E> addAll(ImmutableCollection<E> items) {
    return addAll(items.toCollection());
  }

  /**
   * Appends the elements of the array
   *
   * @return The collection with concatenated lists.
   */
  default ImmutableCollection<E> addAll(E[] items) {
    // Arrays.asList wraps the array without copying before it is handed to addAll.
    return addAll(Arrays.asList(items));
  }

  /**
   * Executes the `loop` function for all items. The `loop` function returns `false` to stop the
   * iteration.
   *
   * @param loop The function to execute for every item
   */
  default void forEachUntil(Predicate<E> loop) {
    // Stops at the first item for which loop returns false; that item has still been visited.
    for (E item : this) {
      if (!loop.test(item)) {
        break;
      }
    }
  }

  /**
   * Executes the function for all items (modifications of internal state are done into the
   * function).
   *
   * <p>The `loop` function returns `false` to stop the iteration.
   *
   * <p>The first parameter is the element. The second one is the position of the element in the
   * collection.
   *
   * @param loop The function to execute for every item
   */
  default void forEach(BiPredicate<E, Integer> loop) {
    // pos counts visited items from 0, so the index passed matches the iteration order.
    int pos = 0;
    for (E item : this) {
      if (!loop.test(item, pos++)) {
        break;
      }
    }
  }

  /**
   * Computes a reduction on this collection
   *
   * @param reducer Reduction function taking the current result and an element
   * @param initialValue Initial value injected into the reducer
   * @return The result of the reduction
   */
  default <R> R reduce(BiFunction<R, E, R> reducer, R initialValue) {
    // On an empty collection the initial value is returned unchanged and reducer is never called.
    R acc = initialValue;
    for (E item : this) {
      acc = reducer.apply(acc, item);
    }
    return acc;
  }

  /**
   * Executes the predicate function for all items and return true when it finds one matching
   *
   * <p>It's a short-circuit search, it won't go to the end unless the element is the last or not
   * found.
   *
   * <h2>Signature</h2>
   *
   * <p>ImmutableCollection[T]::some(exists: Predicate[T]): Boolean
   */
  default boolean some(Predicate<E> predicate) {
    for (E item : this) {
      if (predicate.test(item)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Executes the predicate function for all items and return true if every element matches it
   *
   * <p>It's a short-circuit search, it won't go to the end unless the condition is false.
   *
   * <h2>Signature</h2>
   *
   * <p>ImmutableCollection[T]::every(exists: Predicate[T]): Boolean
   */
  default boolean every(Predicate<E> predicate) {
    // every is true on an empty collection, because some finds nothing.
    return !some(predicate.negate());
  }

  /**
   * Looks for the first element matching the predicate and return it.
   *
   * <h2>Signature</h2>
   *
   * <p>ImmutableCollection[T]::find(exists: Predicate[T]): Optional[T]
   */
  default Optional<E> find(Predicate<E> predicate) {
    for (E item : this) {
      if (predicate.test(item)) {
        // Optional.of throws NullPointerException if the matching item is null.
        return Optional.of(item);
      }
    }
    return Optional.empty();
  }

  /**
   * Finds the index of first element matching the predicate and return it, or -1 if none matches.
   *
   * <h2>Signature</h2>
   *
   * <p>ImmutableCollection[T]::findIndex(exists: Predicate[T]): Int
   */
  default int findIndex(Predicate<E> predicate) {
    int i = 0;
    for (E item : this) {
      if (predicate.test(item)) {
        return i;
      }
      i++;
    }
    return -1;
  }

  /** true if the item is not in the collection */
  default boolean doesNotContain(E item) {
    return !contains(item);
  }

  /**
   * Fills `array` with the elements of the collection. The array must be of the same size of the
   * collection.
   *
   * @param array The array to fill
   * @return The array, once filled
   */
  E[] toArray(E[] array);

  /**
   * Transforms the collection into an array, using the generator.
   *
   * @param generator A function that generates an array
   * @return The filled array
   */
  default E[] toArray(IntFunction<E[]> generator) {
    // The generator receives size(), matching the rule that the array be exactly the collection's
    // size.
    return toArray(generator.apply(size()));
  }

  /**
   * Tries different results, one by one, and returns the first one defined
   *
   * @param optionalResult A function that takes an element of the list and compute the result if
   *     possible.
   * @return Tries different results, one after the other, and returns the first one defined.
   */
  default <R> Optional<R> getFirst(Function<E, Optional<R>> optionalResult) {
    // Once a result is present the remaining items are skipped by returning it, but the whole
    // collection is still iterated. Example: [a, b, c] where b yields "x" returns "x" without
    // calling optionalResult on c.
    return reduce(
        (Optional<R> opt, E item) -> {
          if (opt.isPresent()) return opt;
          return optionalResult.apply(item);
        },
        Optional.empty());
  }
}
