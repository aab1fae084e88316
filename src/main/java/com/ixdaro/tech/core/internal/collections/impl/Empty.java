package com.ixdaro.tech.core.internal.collections.impl;

import com.ixdaro.tech.core.internal.collections.ImmutableList;
import com.ixdaro.tech.core.internal.collections.ImmutableMap;
import com.ixdaro.tech.core.internal.collections.ImmutableSet;

/** Shortcuts to the empty immutable collections. */
public final class Empty {

  /**
   * Only static shortcuts live here, so the private constructor keeps the class from being
   * instantiated.
   */
  private Empty() {}

  /**
   * Gets the empty immutable list.
   *
   * @param <T> the type of the elements
   * @return the empty list
   */
  public static <T> ImmutableList<T> list() {
    // The element type is inferred from the call site, so callers need no type arguments.
    return ImmutableArrayList.empty();
  }

  /**
   * Gets the empty immutable set.
   *
   * @param <T> the type of the elements
   * @return the empty set
   */
  public static <T> ImmutableSet<T> set() {
    return ImmutableHashSet.empty();
  }

  /**
   * Gets the empty immutable map.
   *
   * @param <K> the type of the keys
   * @param <V> the type of the values
   * @return the empty map
   */
  public static <K, V> ImmutableMap<K, V> map() {
    return ImmutableHashMap.empty();
  }
}
