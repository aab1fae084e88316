package com.ixdaro.tech.core.internal.collections;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/** A set that relies on identity rather than equality for its elements. */
public final class IdentityHashSet {

  private IdentityHashSet() {
    // private constructor
  }

  /**
   * Creates an empty set.
   *
   * @param <E> The type of the elements
   * @return The set
   */
  public static <E> Set<E> create() {
    // Membership uses == and identityHashCode, so two equal but distinct objects are both kept.
    return Collections.newSetFromMap(new IdentityHashMap<>());
  }

  /**
   * Creates a set containing all the elements of the given collection.
   *
   * @param c The collection
   * @param <E> The type of the elements
   * @return The set
   */
  public static <E> Set<E> create(Collection<? extends E> c) {
    // Sizing from c.size() avoids resizes while adding; duplicates by identity in c are stored
    // once.
    Set<E> set = create(c.size());
    set.addAll(c);
    return set;
  }

  /**
   * Creates an empty set with the specified expected maximum size.
   *
   * @param initialCapacity The expected capacity of the set
   * @param <E> The type of the elements
   * @return The set
   */
  public static <E> Set<E> create(int initialCapacity) {
    // initialCapacity is the expected maximum size passed to IdentityHashMap, not a raw table
    // length.
    return Collections.newSetFromMap(new IdentityHashMap<>(initialCapacity));
  }
}
