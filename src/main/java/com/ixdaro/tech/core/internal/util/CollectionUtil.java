package com.ixdaro.tech.core.internal.util;

import com.ixdaro.tech.core.internal.collections.impl.StreamUtil;

import jakarta.annotation.Nullable;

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

/**
 * An utility class to filter, transform, copy and merge collections, maps and iterators.
 */
public final class CollectionUtil {

	private CollectionUtil() {}

	/** Filters the given {@code collection} based on the {@code filter}. */
	public static <T> List<T> filter(Collection<T> list, Predicate<T> filter) {
		return list.stream().filter(filter).collect(Collectors.toList());
	}

	/** Filters the given {@code map} based on the {@code keys} to keep. */
	public static <KeyT, ValueT> Map<KeyT, ValueT> filterKeys(
			Map<KeyT, ValueT> map,
			Predicate<KeyT> predicate) {
		// Collectors.toMap throws IllegalStateException if two entries share a key and
		// NullPointerException on a null value, so a map holding null values cannot be filtered
		// here.
		return map.entrySet().stream()
				.filter(e -> predicate.test(e.getKey()))
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
	}

	/** Filters the given {@code map} based on the {@code values} to keep. */
	public static <KeyT, ValueT> Map<KeyT, ValueT> filterValues(
			Map<KeyT, ValueT> map,
			Predicate<ValueT> predicate) {
		// Same toMap limits as filterKeys: a null value among the kept entries throws
		// NullPointerException.
		return map.entrySet().stream()
				.filter(e -> predicate.test(e.getValue()))
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
	}

	/**
	 * Inverses the map: {@code key => value} to {@code value => key}
	 *
	 * @throws IllegalStateException on duplicate value
	 */
	public static <KeyT, ValueT> Map<ValueT, KeyT> invertKeysAndValues(Map<KeyT, ValueT> map) {
		// Entries go into a LinkedHashMap first so a duplicate value is caught by the merge
		// function, then Map.copyOf makes the result immutable; copyOf does not keep the insertion
		// order.
		return map.entrySet().stream()
				.collect(
						Collectors.collectingAndThen(
								Collectors.toMap(
										Map.Entry::getValue,
										Map.Entry::getKey,
										(a, b) -> {
											// Both keys mapped to the same value, so the map
											// cannot be inverted. Here a is the first key found,
											// not the shared value, despite the message text.
											throw new IllegalStateException("Duplicate value: " + a + ".");
										},
										LinkedHashMap::new),
								Map::copyOf));
	}

	/** Transforms a given {@code collection} based on the provided {@code mapping}. */
	public static <I, O> List<O> map(Collection<? extends I> collection, Function<I, O> mapper) {
		return collection.stream().map(mapper).collect(Collectors.toList());
	}

	/** Transforms a given {@code map}'s keys based on the provided {@code mapping}. */
	public static <OldKeyT, NewKeyT, ValueT> Map<NewKeyT, ValueT> mapKeys(
			Map<OldKeyT, ValueT> map,
			Function<OldKeyT, NewKeyT> transformation) {
		// If two old keys map to the same new key, toUnmodifiableMap throws IllegalStateException;
		// null keys or values from the transformation throw NullPointerException.
		return map.entrySet().stream()
				.collect(
						Collectors.toUnmodifiableMap(
								e -> transformation.apply(e.getKey()),
								Map.Entry::getValue));
	}

	/** Transforms a given {@code map}'s values based on the provided {@code mapping}. */
	public static <KeyT, OlValueT, NewValueT> Map<KeyT, NewValueT> mapValues(
			Map<KeyT, OlValueT> map,
			Function<OlValueT, NewValueT> transformation) {
		// The result is unmodifiable and rejects null, so a transformation returning null throws
		// NullPointerException.
		return map.entrySet().stream()
				.collect(Collectors.toUnmodifiableMap(
						Map.Entry::getKey,
						e -> transformation.apply(e.getValue())));
	}

	/** Filter the given collection and return a list with the relevant cast. */
	public static <T> List<T> filterAndCast(Collection<?> elements, Class<T> clazz) {
		return StreamUtil.filter(elements.stream(), clazz).toList();
	}

	/**
	 * Reduces a collection of items using a reducer.
	 *
	 * <p>The reducer takes the current item and the result of the application of the reducer on the
	 * previous item.
	 *
	 * @param items initial collection to reduce
	 * @param initial the initial value of the reduction
	 * @param reducer the reducer to apply on each item
	 * @param <T> the type of the items in the collection
	 * @param <ResultT> the result type of the reduction
	 * @return the result of the reduction
	 */
	public static <T, ResultT> ResultT reduce(
			Collection<T> items,
			ResultT initial,
			BiFunction<T, ResultT, ResultT> reducer) {
		// The reducer gets the item first and the accumulator second. For example, summing [1, 2,
		// 3] from 0 gives 1, then 3, then 6; an empty collection returns initial.
		ResultT resultT = initial;

		for (T i : items) {
			resultT = reducer.apply(i, resultT);
		}
		return resultT;
	}

	/**
	 * Reduces a collection of items using a side effect reduce.
	 *
	 * <p>The reducer takes the current item and the result of the application of the builder on the
	 * previous item.
	 *
	 * @param items initial collection to reduce
	 * @param builder the reducer to apply on each item
	 * @param initial the initial value of the reduction
	 * @param <T> the type of the items in the collection
	 * @param <ResultT> the result type of the reduction
	 * @return the result of the reduction
	 */
	public static <T, ResultT> ResultT reduce(
			Collection<T> items,
			BiFunction<T, ResultT, Void> builder,
			ResultT initial) {
		// The builder mutates initial in place and its return value is ignored, so the same
		// instance is returned, already mutated.
		for (T i : items) {
			builder.apply(i, initial);
		}

		return initial;
	}

	/**
	 * Returns a {@link Set} from the given object.
	 *
	 */
	public static Set<Object> castToSet(Object operand) {
		final Set<Object> set;
		// Arrays and non-Set collections are copied into a new HashSet, which drops duplicates and
		// order.
		if (operand instanceof Object[] arrayOperand) {
			set = new HashSet<>(Arrays.asList(arrayOperand));
		} else if (operand instanceof Set) {
			@SuppressWarnings("unchecked")
			Set<Object> setOperand = (Set) operand;
			// A Set argument is returned as is, not copied, so changes to the result show in the
			// caller's set.
			set = setOperand;
		} else if (operand instanceof Collection) {
			@SuppressWarnings("unchecked")
			Collection<Object> collectionOperand = (Collection) operand;
			set = new HashSet<>(collectionOperand);
		} else {
			// Null fails every instanceof check, so it also lands here.
			throw new IllegalArgumentException(operand + "is neither a collection nor a set.");
		}
		return set;
	}

	/**
	 * Creates a set if necessary, adds the given element, then returns it.
	 *
	 * @param <T> Type of set and of element
	 * @param set Potential set in which the element should be added
	 * @param elem Element to add
	 * @return Resulting set
	 */
	public static <T> Set<T> addToSet(final @Nullable Set<T> set, final T elem) {
		final Set<T> newSet;
		// When set is null, a new HashSet is created; otherwise the caller's set is mutated and
		// returned, so callers must keep the returned value.
		if (set == null) {
			newSet = new HashSet<>();
		} else {
			newSet = set;
		}
		newSet.add(elem);
		return newSet;
	}

	/**
	 * Checks that the given {@link Collection} is not null and not empty and returns it.
	 *
	 * @param <T> the type of collection
	 * @param obj the Object to check for nullity
	 * @param message the detail message to be used in the event that a {@link
	 *     NullPointerException} or {@link IllegalArgumentException} is thrown
	 * @return {@code obj} if not {@code null} and not empty
	 * @throws NullPointerException if {@code obj} is {@code null}
	 * @throws IllegalArgumentException if {@code obj} is empty
	 */
	public static <T> Collection<T> requireNonEmpty(final Collection<T> obj, final String message)
			throws NullPointerException, IllegalArgumentException {
		// The same message is used for both the null failure and the empty failure.
		Objects.requireNonNull(obj, message);
		if (obj.isEmpty()) {
			throw new IllegalArgumentException(message);
		}
		return obj;
	}

	/**
	 * Merges two collections of the same type into one collection of this type.
	 *
	 * @param <E> Type of the elements
	 * @param colConstructor Constructor of the resulting collection type
	 * @param c1 First set to merge
	 * @param c2 Second set to merge
	 * @return The result of the union
	 */
	public static <E> Collection<? extends E> merge(
			final Supplier<Collection<E>> colConstructor,
			final Collection<? extends E> c1,
			final Collection<? extends E> c2) {
		// When either side is null, the other is returned as is, not copied, and colConstructor is
		// never called. Both null returns null.
		if (c1 == null) {
			return c2;
		}
		if (c2 == null) {
			return c1;
		}
		final Collection<E> result = colConstructor.get();
		result.addAll(c1);
		result.addAll(c2);
		return result;
	}

	/**
	 * Returns an iterator that iterates over the elements of the given {@link Iterator}s.
	 *
	 * @param <E> The returned iterator
	 * @param iterators The array of iterators to merge
	 * @return The iterator resulting from the merge
	 */
	@SafeVarargs
	public static <E> Iterator<E> merge(final Iterator<? extends E>... iterators) {
		return new MergeIterator<>(iterators);
	}

	/**
	 * Returns an iterator that iterates over the elements of the given {@link Iterable}s.
	 *
	 * @param <E> The returned iterator
	 * @param iterables The iterables to merge
	 * @return The iterator resulting from the merge
	 */
	public static <E> Iterator<? extends E> iterator(final Iterable<? extends E>... iterables) {
		// With a single iterable, its own iterator is returned with no MergeIterator wrapper. A
		// null array or a null element throws NullPointerException.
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
	 * Finds duplicates in a collection.
	 *
	 * @param inputValues input values to inspect
	 * @param <T> value type
	 * @return duplicates in input values
	 */
	public static <T> Set<T> findDuplicates(Collection<T> inputValues) {
		return inputValues.stream().collect(StreamUtil.toDuplicatesCollector());
	}

	/**
	 * Copies the input in a {@link Set} that is read-only and guarantees the absence of {@code null}
	 * values. If {@code null} returns empty set. @implspec This is a shortcut for {@link Set#copyOf}
	 * that handles {@code null} values.
	 *
	 * @param collection values to copy or {@code null}
	 * @param <T> set type
	 * @return a {@link Set} copy of given collection or an empty {@code Set} if input is {@code null}
	 * @throws NullPointerException if the collection contains a {@code null} element
	 */
	@NonNull
	public static <T> Set<T> safeSetCopyOf(final @Nullable Collection<T> collection) {
		return collection != null ? Set.copyOf(collection) : Set.of();
	}

	/**
	 * Copies the input in a {@link Map} that is read-only and guarantees the absence of {@code null}
	 * keys/values. If {@code null} returns empty map. @implspec This is a shortcut for {@link
	 * Map#copyOf} that handles {@code null} values.
	 *
	 * @param map values to copy or {@code null}
	 * @param <K> map key type
	 * @param <V> map value type
	 * @return a {@link Map} copy of given map or an empty {@code Map} {@code Map} if input is {@code
	 *     null}
	 * @throws NullPointerException if the map contains a {@code null} key.
	 */
	@NonNull
	public static <K, V> Map<K, V> safeMapCopyOf(final @Nullable Map<K, V> map) {
		return map != null ? Map.copyOf(map) : Map.of();
	}

	/**
	 * Copies the input in a {@link Map} that is read-only which preserves order.
	 *
	 * @param map values to copy
	 * @param <K> map key type
	 * @param <V> map value type
	 * @return a {@link Map} copy of the given map
	 */
	public static <K, V> Map<K, V> copyMapWithOrder(Map<K, V> map) {
		final Map<K, V> copy = new LinkedHashMap<>(map.size());
		copy.putAll(map);
		return Collections.unmodifiableMap(copy);
	}

	/**
	 * Chains iterators in array order. current only ever moves forward, so an exhausted iterator
	 * is never asked again.
	 */
	private static class MergeIterator<E> implements Iterator<E> {

		private int last;
		private int current;
		private final Iterator<? extends E>[] underlyings;

		/**
		 * Creates an iterator going through the given iterators one after the other.
		 *
		 * @param underlyings underlying iterators to iterate over
		 */
		@SafeVarargs
		public MergeIterator(final Iterator<? extends E>... underlyings) {
			this.underlyings = underlyings;
			current = 0;
			// last stays -1 until the first next(), so remove() before any next() fails as the
			// Iterator contract requires.
			last = -1;
		}

		@Override
		public boolean hasNext() {
			// Empty iterators are skipped by recursion, one stack frame each, so a very long run
			// of empty iterators can go deep.
			if (current < underlyings.length) {
				if (underlyings[current].hasNext()) {
					return true;
				}
				current++;
				return hasNext();
			}
			return false;
		}

		@Override
		public E next() {
			if (hasNext()) {
				// last is recorded because a later hasNext() may move current past the iterator
				// that produced this element, and remove() must target that producer.
				last = current;
				return underlyings[current].next();
			}
			throw new NoSuchElementException();
		}

		@Override
		public void remove() {
			if (last < 0) {
				throw new IllegalStateException();
			}
			// Whether removal is supported, and repeat-call checks, are left to the underlying
			// iterator.
			underlyings[last].remove();
		}
	}

	/**
	 * Checks whether a sequence of values starts with a given sub-sequence of values.
	 *
	 * @param values The sequence of values to check
	 * @param prefixSequence Sequence that should be contained within the sequence of values
	 * @param <T> Type of the values
	 * @return {@code true} if the sequence of values starts with the given prefix sequence, {@code
	 *     false} otherwise
	 */
	public static <T> boolean startsWith(List<T> values, List<T> prefixSequence) {
		// The size check guarantees valueIt.next() cannot run out inside the loop. An empty prefix
		// returns true.
		if (values.size() < prefixSequence.size()) {
			return false;
		}
		final Iterator<T> valueIt = values.iterator();
		for (T t : prefixSequence) {
			T actual = valueIt.next();
			if (!Objects.equals(actual, t)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Maps a list of items into a map for more efficient handling
	 *
	 * @param values values to index
	 * @param keyExtractor key extractor
	 * @return the values, indexed by their extracted key
	 */
	public static <K, T> Map<K, T> indexBy(Collection<T> values, Function<T, K> keyExtractor) {
		// Two values with the same extracted key throw IllegalStateException; order is not kept.
		return values.stream().collect(Collectors.toMap(keyExtractor, Function.identity()));
	}
}
