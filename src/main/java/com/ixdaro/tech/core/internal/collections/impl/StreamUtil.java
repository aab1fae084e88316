package com.ixdaro.tech.core.internal.collections.impl;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.BinaryOperator;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/** Utilities on {@link Stream streams} and their collectors. */
public final class StreamUtil {

  private StreamUtil() {}

  /**
   * Creates a sequential stream over the remaining elements of an iterator.
   *
   * @param iterator the iterator, consumed lazily by the stream
   * @param <T> the type of the elements
   * @return the stream
   */
  public static <T> Stream<T> toStream(final Iterator<? extends T> iterator) {
    // False makes the stream sequential. ORDERED keeps the iterator's order for order-sensitive
    // operations.
    return StreamSupport.stream(
        Spliterators.spliteratorUnknownSize(iterator, Spliterator.ORDERED), false);
  }

  /**
   * Keeps the elements of a stream that are instances of a class, cast to that class.
   *
   * @param stream the stream
   * @param clazz the class of the kept elements
   * @param <T> the type of the kept elements
   * @return the stream of the kept elements
   */
  public static <T> Stream<T> filter(final Stream<?> stream, final Class<T> clazz) {
    // isInstance is false for null, so null elements are dropped, never cast.
    return stream.filter(clazz::isInstance).map(clazz::cast);
  }

  /**
   * Creates the stream of the indexes of a list, from 0 to its size excluded.
   *
   * @param list the list
   * @return the stream of its indexes
   */
  public static IntStream ofIndexes(final List<?> list) {
    return IntStream.range(0, list.size());
  }

  /**
   * Gets a merge function for {@link Collectors#toMap} that refuses two values for a same key.
   *
   * @param <T> the type of the values
   * @return the merge function, which throws an {@link IllegalStateException}
   */
  public static <T> BinaryOperator<T> uniqKeysMergeFunction() {
    return (u, v) -> {
      // A merge function only receives the two values, never the key, so the message can only name
      // the values.
      throw new IllegalStateException("Duplicate key: values " + u + " and " + v);
    };
  }

  /**
   * Gets a combiner for the reductions of sequential streams, which never combine partial
   * results.
   *
   * @param <T> the type of the partial results
   * @return the combiner, which throws an {@link UnsupportedOperationException}
   */
  public static <T> BinaryOperator<T> noParallelReduction() {
    return (u, v) -> {
      // A combiner only runs when a parallel stream joins partial results, so reaching it means
      // the stream was parallel.
      throw new UnsupportedOperationException("This reduction cannot combine partial results.");
    };
  }

  /**
   * Gets a collector of the entries of a stream into an unmodifiable map.
   *
   * @param <K> the type of the keys
   * @param <V> the type of the values
   * @return the collector, which throws an {@link IllegalStateException} on a duplicate key
   */
  public static <K, V> Collector<Map.Entry<? extends K, ? extends V>, ?, Map<K, V>>
      entriesToUnmodifiableMap() {
    // toUnmodifiableMap throws an IllegalStateException on a duplicate key and a
    // NullPointerException on a null key or value.
    return Collectors.toUnmodifiableMap(Map.Entry::getKey, Map.Entry::getValue);
  }

  /**
   * Gets a collector of the elements that appear more than once in a stream.
   *
   * @param <T> the type of the elements
   * @return the collector of the duplicated elements, each once, in the order of their second
   *     appearance
   */
  public static <T> Collector<T, ?, Set<T>> toDuplicatesCollector() {
    return Collector.<T, Duplicates<T>, Set<T>>of(
        Duplicates::new, Duplicates::add, Duplicates::merge, d -> d.duplicates);
  }

  /** Accumulator of {@link #toDuplicatesCollector()}. */
  private static final class Duplicates<T> {

    private final Set<T> seen = new HashSet<>();

    private final Set<T> duplicates = new LinkedHashSet<>();

    private void add(final T element) {
      // seen.add returns false from the second appearance on. The LinkedHashSet keeps one copy in
      // second-appearance order: a, b, a, b, a gives [a, b].
      if (!this.seen.add(element)) {
        this.duplicates.add(element);
      }
    }

    private Duplicates<T> merge(final Duplicates<T> other) {
      // An element seen once on each side is a duplicate too. This must run before addAll on seen,
      // or every element of other would already look seen.
      for (final T element : other.seen) {
        if (this.seen.contains(element)) {
          this.duplicates.add(element);
        }
      }
      this.seen.addAll(other.seen);
      this.duplicates.addAll(other.duplicates);
      return this;
    }
  }
}
