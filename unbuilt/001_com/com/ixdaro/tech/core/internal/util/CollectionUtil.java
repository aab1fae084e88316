package com.ixdaro.tech.core.internal.util;

import com.ixdaro.tech.core.internal.collections.impl.StreamUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.jspecify.annotations.Nullable;

/** Provides utilities on collections. */
public final class CollectionUtil {

  private CollectionUtil() {}

  /**
   * Filters a collection given a filtering function.
   *
   * @param <T> Type of coll
   * @param list Collection to filter
   * @param filter Function to use to filter
   * @return Filtered collection
   */
  public static <T> List<T> filter(Collection<T> list, Predicate<T> filter) {
    // Collectors.toList gives no guarantee that the result is mutable, so callers should not rely
    // on adding to it. An empty input gives an empty list.
    return list.stream().filter(filter).collect(Collectors.toList());
  }

  /**
   * Filters a map based on its keys.
   *
   * @param map starting map.
   * @param predicate test to keep keys.
   * @return copy of the initial map entries kept by the predicate. keys are kept.
   */
  public static <KeyT, ValueT> Map<KeyT, ValueT> filterKeys(
      Map<KeyT, ValueT> map, Predicate<KeyT> predicate) {

    // Collectors.toMap throws NullPointerException on a null value, so a source map holding null
    // values fails here even when the entry is kept.
    return map.entrySet()
        .stream()
        .filter(e -> predicate.test(e.getKey()))
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
  }

  /**
   * Filters a map based on its values.
   *
   * @param map starting map.
   * @param predicate test to keep values.
   * @return copy of the initial map entries kept by the predicate. values are kept.
   */
  public static <KeyT, ValueT> Map<KeyT, ValueT> filterValues(
      Map<KeyT, ValueT> map, Predicate<ValueT> predicate) {

    // The predicate gets null for a null value, and a kept null value makes toMap throw
    // NullPointerException.
    return map.entrySet()
        .stream()
        .filter(e -> predicate.test(e.getValue()))
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
  }

  /**
   * Inverted the keys and values of an initial map. The values of the initial map must therefore by
   * distincts so that there is no value transformed into 2 different keys.
   *
   * @param map initial map.
   * @return new map with keys and values inverted.
   * @param <KeyT> type of keys of initial map.
   * @param <ValueT> type of values of initial map.
   */
  public static <KeyT, ValueT> Map<ValueT, KeyT> invertKeysAndValues(Map<KeyT, ValueT> map) {

    // The LinkedHashMap keeps source order while duplicate values are detected, but Map.copyOf
    // returns an unmodifiable map with no defined order, so that order is not kept in the result.
    return map.entrySet()
        .stream()
        .collect(
            Collectors.collectingAndThen(
                Collectors.toMap(
                    Map.Entry::getValue,
                    Map.Entry::getKey,
                    (first, second) -> {
                      // Two keys sharing one value cannot be inverted; the message names the
                      // already-mapped key, not the duplicated value.
                      throw new IllegalStateException("Duplicate value: " + first + ".");
                    },
                    LinkedHashMap::new),
                Map::copyOf));
  }

  /**
   * Creates a new collection, applying a map function to all elements of the initial collection.
   *
   * @param items The elements to which the function should be applied
   * @param mapper The mapping function to apply
   * @param <I> The type of the initial elements
   * @param <O> The type of the final elements
   * @return A collection containing the elements gathered via <code>mapper</code> from <code>
   *     items</code>
   */
  public static <I, O> List<O> map(Collection<? extends I> items, Function<I, O> mapper) {
    return items.stream().map(mapper).collect(Collectors.toList());
  }

  /**
   * Creates a new map, applying a map function to all elements of the initial map.
   *
   * @param map initial map.
   * @param transformation map function to apply.
   * @return new map.
   */
  public static <OldKeyT, NewKeyT, ValueT> Map<NewKeyT, ValueT> mapKeys(
      Map<OldKeyT, ValueT> map, Function<OldKeyT, NewKeyT> transformation) {

    // If two old keys map to the same new key, toUnmodifiableMap throws IllegalStateException, and
    // null keys or values throw NullPointerException.
    return map.entrySet()
        .stream()
        .collect(
            Collectors.toUnmodifiableMap(e -> transformation.apply(e.getKey()), Map.Entry::getValue));
  }

  /**
   * Creates a new map, applying a map function to all values of the initial map.
   *
   * @param map initial map.
   * @param transformation map function to apply.
   * @return new map.
   */
  public static <KeyT, OlValueT, NewValueT> Map<KeyT, NewValueT> mapValues(
      Map<KeyT, OlValueT> map, Function<OlValueT, NewValueT> transformation) {

    // The result is unmodifiable, and a transformation that returns null throws
    // NullPointerException.
    return map.entrySet()
        .stream()
        .collect(
            Collectors.toUnmodifiableMap(
                Map.Entry::getKey, e -> transformation.apply(e.getValue())));
  }

  /**
   * Filters elements of a collection to keep only the instances of a class, and casts them.
   *
   * @param elements The elements to filter and cast
   * @param clazz The class of the elements to keep
   * @param <T> The type of the elements after filtering
   * @return A list of the elements specified.
   */
  public static <T> List<T> filterAndCast(final Collection<?> elements, final Class<T> clazz) {
    // Stream.toList returns an unmodifiable list; nulls are dropped only if StreamUtil.filter
    // tests with isInstance.
    return StreamUtil.filter(elements.stream(), clazz).toList();
  }

  /**
   * Reduces a collection, allowing for a changing result type (onto which a combining function is
   * applied) and with providing an initial value for that result.
   *
   * @param items The elements to reduce
   * @param initial The initial value of the result
   * @param reducer A reducer function, taking an element and the current result, and creating the
   *     new result
   * @param <T> The type of the elements
   * @param <ResultT> The type of the result
   * @return The result
   */
  public static <T, ResultT> ResultT reduce(
      Collection<T> items, ResultT initial, BiFunction<T, ResultT, ResultT> reducer) {
    // Elements are applied in the collection's iteration order, so for a non-commutative reducer
    // the result depends on that order. An empty collection returns initial unchanged.
    var resultT = initial;
    for (T i : items) {
      resultT = reducer.apply(i, resultT);
    }
    return resultT;
  }

  /**
   * Reduces a collection, allowing for a changing result type (onto which a combining function is
   * applied) and with providing an initial value for that result.
   *
   * <p>This method allows <b>side-effects</b>. The caller is responsible to deal with them when
   * using it.
   *
   * @param items The elements to reduce
   * @param initial The initial value of the result
   * @param reducer A reducer function, taking an element and the current result and returning
   *     <code>null</code>, with <b>side-effects</b>.
   * @param <T> The type of the elements
   * @param <ResultT> The type of the result
   * @return The <code>initial</code> result object
   */
  public static <T, ResultT> ResultT reduce(
      Collection<T> items, BiFunction<T, ResultT, Void> reducer, ResultT initial) {
    // The reducer's return value is ignored, so only its changes to initial count; initial is
    // returned as the same object.
    for (T i : items) {
      reducer.apply(i, initial);
    }
    return initial;
  }

  /**
   * Given an object, if it is
   *
   * <ul>
   *   <li>an <b>array</b>: convert it to a set and return it;
   *   <li>a <b>Set</b>: cast it to a Set and return it;
   *   <li>a <b>Collection</b>: cast to a Collection, convert to a set and return it;
   *   <li>anything else: throw exception
   * </ul>
   *
   * @param operand The object on which to operate
   * @return described above
   */
  public static Set<Object> castToSet(final Object operand) {
    return switch (operand) {
      // Only object arrays match; primitive arrays such as int[] fall to the default case and
      // throw.
      case Object[] arrayOperand -> new HashSet<>(Arrays.asList(arrayOperand));
      // The set is returned as is, not copied, so writes through the result reach the caller's
      // set. The cast is unchecked, so adding a mismatched type can break the caller's set.
      case Set<?> set -> (Set<Object>) set;
      case Collection<?> collection -> new HashSet<>(collection);
      // null matches here too, so a null operand throws IllegalArgumentException rather than
      // NullPointerException.
      case null, default -> throw new IllegalArgumentException(
          operand + "is neither a collection nor a set.");
    };
  }

  /**
   * Safely add item to a set.
   *
   * @param set set or <code>null</code>
   * @param elem item to add to set.
   * @return set equivalent to initial set with item added.
   */
  public static <T> Set<T> addToSet(final @Nullable Set<T> set, final T elem) {
    // A non-null set is changed in place and returned; only a null set yields a new HashSet, so
    // callers must keep the returned value.
    final var newSet = (set == null) ? new HashSet<T>() : set;
    newSet.add(elem);
    return newSet;
  }

  /**
   * Ensures that a Collection is not null, and not empty.
   *
   * @param obj The collection
   * @param message The error message in which the Collection name can be found
   * @param <T> The type of the collection
   * @return The collection
   * @throws NullPointerException The Collection is null
   * @throws IllegalArgumentException The Collection is empty
   */
  public static <T> Collection<T> requireNonEmpty(final Collection<T> obj, final String message)
      throws NullPointerException, IllegalArgumentException {
    // The same message is used for both the null case and the empty case.
    Objects.requireNonNull(obj, message);
    if (obj.isEmpty()) {
      throw new IllegalArgumentException(message);
    }
    return obj;
  }

  /**
   * Merges two collections into one
   *
   * @param c1 The first collection
   * @param c2 The second collection
   * @param <E> The type of the elements in the collections
   * @return The merged collections
   */
  public static <E> Collection<? extends E> merge(
      final Supplier<Collection<E>> colConstructor,
      final Collection<? extends E> c1,
      final Collection<? extends E> c2) {
    // If one side is null, the other side is returned as is, not copied; if both are null the
    // result is null.
    if (c1 == null) {
      return c2;
    } else if (c2 == null) {
      return c1;
    } else {
      // The supplier decides duplicate handling and order; a Set supplier drops elements found in
      // both, a List keeps c1 then c2.
      final Collection<E> result = colConstructor.get();
      result.addAll(c1);
      result.addAll(c2);
      return result;
    }
  }

  /**
   * Merges several iterators into one.
   *
   * @param iterators The iterators to merge
   * @param <E> The type of the elements in the iterators
   * @return An iterator composed of the input iterators
   */
  @SafeVarargs
  public static <E> Iterator<E> merge(final Iterator<? extends E>... iterators) {
    return new MergeIterator<>(iterators);
  }

  /**
   * Merges several Iterables into one Iterator.
   *
   * @param iterables The iterables to merge
   * @param <E> The type of Iterables
   * @return An iterator containing the elements of all the Iterables
   */
  public static <E> Iterator<? extends E> iterator(final Iterable<? extends E>... iterables) {
    // A single iterable gets its own iterator with no wrapping. An empty varargs array goes to the
    // general path and gives an iterator with no elements.
    if (iterables.length == 1) {
      return iterables[0].iterator();
    }
    @SuppressWarnings("unchecked")
    final Iterator<? extends E>[] iterators = new Iterator[iterables.length];
    for (int i = 0; i < iterators.length; i++) {
      iterators[i] = iterables[i].iterator();
    }
    return merge(iterators);
  }

  /**
   * Finds duplicates in the given collection and returns them in a new collection.
   *
   * @param inputValues the collection to analyse.
   * @return the set of duplicates. This is guaranteed to be empty if <code>inputValues</code> does
   *     not contain any duplicate.
   */
  public static <T> Set<T> findDuplicates(Collection<T> inputValues) {
    // The duplicate detection is delegated to StreamUtil.toDuplicatesCollector.
    return inputValues.stream().collect(StreamUtil.toDuplicatesCollector());
  }

  /**
   * Same as {@link Set#copyOf} but returns an empty set instead of <code>null</code> if <code>
   * collection</code> is <code>null</code>.
   *
   * @param collection the collection to copy.
   * @return the set a copy of <code>collection</code> or an empty <code>Set</code> if <code>
   *     collection</code> is <code>null</code>.
   * @param <T> the type of elements of <code>collection</code>.
   * @see Set#copyOf
   */
  @NonNull
  public static <T> Set<T> safeSetCopyOf(@Nullable final Collection<T> collection) {
    // Set.copyOf throws on null elements and collapses duplicates, and the result has no defined
    // iteration order.
    return collection != null ? Set.copyOf(collection) : Set.of();
  }

  /**
   * Same as {@link Map#copyOf} but returns an empty map instead of <code>null</code> if <code>
   * map</code> is <code>null</code>.
   *
   * @param map the collection to copy.
   * @return the map a copy of <code>map</code> or an empty <code>Map</code> if <code>map</code> is
   *     <code>null</code>.
   * @param <K> the type of keys of <code>map</code>.
   * @param <V> the type of values of <code>map</code>.
   * @see Map#copyOf
   */
  @NonNull
  public static <K, V> Map<K, V> safeMapCopyOf(@Nullable final Map<K, V> map) {
    // Map.copyOf throws on null keys or values.
    return map != null ? Map.copyOf(map) : Map.of();
  }

  /**
   * Creates an unmodifiable copy of the input map and preserves the iteration order of the entry
   * set.
   *
   * @param map The map to copy
   * @param <K> The type of the keys
   * @param <V> The type of the values
   * @return A copy map
   */
  public static <K, V> Map<K, V> copyMapWithOrder(final Map<K, V> map) {
    // The map is presized so copying does not trigger rehashing, and insertion order follows the
    // source's entry order.
    Map<K, V> copy = LinkedHashMap.newLinkedHashMap(map.size());
    copy.putAll(map);
    // This gives a read-only view over a private copy, so later changes to the source map do not
    // show up in it.
    return Collections.unmodifiableMap(copy);
  }

  /**
   * Merges several iterators into one, iterating over them in order.
   *
   * @param <E> The type of the elements in the iterators
   */
  private static class MergeIterator<E> implements Iterator<E> {

    /**
     * The last iterator that returned an element. Serves for {@link Iterator#remove()}. If negative,
     * it means that {@link Iterator#next()} was never called.
     */
    private int last;

    /** The current underlying iterator */
    private int current;

    /** The underlying iterators */
    private final Iterator<? extends E>[] underlyings;

    /**
     * Constructor
     *
     * @param underlyings The underlying iterators
     */
    @SafeVarargs
    public MergeIterator(final Iterator<? extends E>... underlyings) {
      this.underlyings = underlyings;
      this.current = 0;
      // A value of -1 means next() has not been called yet, so remove() throws.
      this.last = -1;
    }

    /**
     * {@inheritDoc}
     *
     * <p>The resource consumption of this method grows with the number of {@link Iterator}(s).
     */
    @Override
    public boolean hasNext() {
      // Exhausted iterators are skipped by advancing current. The recursion depth grows with the
      // number of consecutive empty iterators.
      if (this.current < underlyings.length) {
        if (underlyings[current].hasNext()) {
          return true;
        } else {
          current++;
          return hasNext();
        }
      }
      return false;
    }

    /** {@inheritDoc} */
    @Override
    public E next() {
      if (hasNext()) {
        // last is recorded after hasNext() has advanced current, so remove() targets the iterator
        // that actually produced the element.
        last = current;
        return underlyings[current].next();
      } else {
        throw new NoSuchElementException();
      }
    }

    /**
     * {@inheritDoc}
     *
     * <p>Delegates to the underlying {@link Iterator} that returned the last element. If {@link
     * Iterator#next()} was never called, {@link IllegalStateException} is thrown.
     */
    @Override
    public void remove() {
      if (last < 0)
        throw new IllegalStateException();
      underlyings[last].remove();
    }
  }

  /**
   * Tells if a list of values (left) starts with another list (right)
   *
   * @param values The values of the left-hand list
   * @param prefixSequence The values of the right-hand list
   * @return <code>true</code> iff the right list is a prefix of the left one
   * @param <T> The type of the list of values
   */
  public static <T> boolean startsWith(List<T> values, List<T> prefixSequence) {
    // A longer prefix can never match. An empty prefix always matches.
    if (values.size() < prefixSequence.size()) return false;
    Iterator<T> valueIt = values.iterator();
    for (T t : prefixSequence) {
      // The size check above ensures next() never runs past the end of values.
      T actual = valueIt.next();
      if (!Objects.equals(actual, t)) return false;
    }
    return true;
  }

  /**
   * Creates a map indexing each entry in the collection on a key generated using the
   * <code>keyExtractor</code> function.
   *
   * @param values the collection of objects to index.
   * @param keyExtractor the function to generate keys for objects.
   * @return the new map indexing objects of <code>values</code> by their key.
   */
  public static <K, T> Map<K, T> indexBy(
      final Collection<T> values, final Function<T, K> keyExtractor) {
    // A key extracted twice throws IllegalStateException, and a null value throws
    // NullPointerException.
    return values.stream().collect(Collectors.toMap(keyExtractor, Function.identity()));
  }
}
