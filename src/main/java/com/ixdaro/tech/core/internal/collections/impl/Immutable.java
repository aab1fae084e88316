package com.ixdaro.tech.core.internal.collections.impl;

import com.ixdaro.tech.core.internal.collections.ImmutableList;
import com.ixdaro.tech.core.internal.collections.ImmutableMap;
import java.util.Collection;
import java.util.Map;

/** Shortcuts to build immutable collections. */
public final class Immutable {

  private Immutable() {}

  /**
   * Creates an immutable list of the given elements.
   *
   * @param items the elements, in their order
   * @param <T> the type of the elements
   * @return the list
   */
  @SafeVarargs
  public static <T> ImmutableList<T> list(final T... items) {
    return ImmutableArrayList.of(items);
  }

  /**
   * Creates an immutable list of the elements of a collection.
   *
   * @param items the elements, in the iteration order of the collection
   * @param <T> the type of the elements
   * @return the list
   */
  public static <T> ImmutableList<T> list(final Collection<? extends T> items) {
    // The wildcard lets a collection of a subtype become an ImmutableList of the wider type, e.g.
    // a List<Integer> into an ImmutableList<Number>.
    return ImmutableArrayList.of(items);
  }

  /**
   * Creates an immutable map holding a single entry.
   *
   * @param key the key of the entry
   * @param value the value of the entry, possibly {@code null}
   * @param <K> the type of the keys
   * @param <V> the type of the values
   * @return the map
   */
  public static <K, V> ImmutableMap<K, V> map(final K key, final V value) {
    // The explicit type arguments are needed because empty() is the receiver of put, where the
    // expected return type cannot be used to infer K and V.
    return ImmutableHashMap.<K, V>empty().put(key, value);
  }

  /**
   * Creates an immutable copy of the given map.
   *
   * @param map the map to copy
   * @param <K> the type of the keys
   * @param <V> the type of the values
   * @return the map
   */
  public static <K, V> ImmutableMap<K, V> map(final Map<K, V> map) {
    return ImmutableHashMap.of(map);
  }
}
