package com.ixdaro.tech.core.internal.collections.impl;

import com.ixdaro.tech.core.internal.collections.ImmutableList;
import com.ixdaro.tech.core.internal.collections.ImmutableMap;
import com.ixdaro.tech.core.internal.collections.ImmutableSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Immutable set implemented over a {@link HashSet} implementation. As we create a copy of the underlying
 * collection each time we add/suppress/update the Set, it will be relatively slow. If several mutating operation
 * has to be performed on a set, consider converting it to a mutable set.
 *
 * @param <E> Type of the immutable set contents
 */
public class ImmutableHashSet<E> implements ImmutableSet<E>, Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * The immutable empty set
   */
  protected static final ImmutableSet EMPTY = new ImmutableHashSet<>();

  /**
   * The underlying set
   */
  protected final Set<E> underlying;

  /**
   * Constructor on an empty underlying set
   */
  protected ImmutableHashSet() {
    underlying = Collections.emptySet();
  }

  /**
   * Main constructor. It won't create a copy of the underlying set (too slow) so make sure to never modify/access it from with code.
   *
   * @param underlying The typed underlying set
   */
  protected ImmutableHashSet(Set<E> underlying) {
    // The set is kept, not copied, so the caller must not change it afterwards.
    this.underlying = underlying;
  }

  /**
   * Returns an empty immutable set casted to the required type parameter
   *
   * @see ImmutableHashSet#EMPTY
   */
  @SuppressWarnings("unchecked")
  public static <E> ImmutableSet<E> empty() {
    return EMPTY;
  }

  /**
   * Creates an immutable set from the elements (vararg).
   *
   * @param items The elements to include in the returned set
   *
   * @return A new immutable set containing the elements passed as parameter
   */
  @SafeVarargs
  public static <E> ImmutableSet<E> of(E... items) {
    Set<E> underlying = new HashSet<>();
    // Duplicate items collapse into one entry.
    Collections.addAll(underlying, items);
    return new ImmutableHashSet<>(underlying);
  }

  /**
   * Creates an immutable set from a copy of the elements contained in a given Java set.
   *
   * @param set The set to convert into an immutable set
   *
   * @return A new immutable set containing the elements of the underlying set
   */
  public static <E> ImmutableSet<E> of(Set<E> set) {
    // The set is copied so later changes to the caller's set do not show here.
    return new ImmutableHashSet<>(new HashSet<>(set));
  }

  @Override
  public int size() {
    return underlying.size();
  }

  @Override
  public boolean isEmpty() {
    return underlying.isEmpty();
  }

  /**
   * Creates a new immutable set object from the current one by adding the specified elements to it.
   * This method should not be used to create new sets, but only to change the underlying content of the current one.
   *
   * @param item The element to add to the new set
   *
   * @return A new immutable set with the elements added to it
   * @see #addAll(Collection)
   */
  @Override
  public ImmutableSet<E> add(E item) {
    Set<E> newUnderlying = new HashSet<>(underlying);
    newUnderlying.add(item);
    return new ImmutableHashSet<>(newUnderlying);
  }

  /**
   * Creates a new immutable set object from the current one by adding the specified elements to it.
   * This method should not be used to create new sets, but only to change the underlying content of the current one.
   *
   * @param first  One of the elements(s) to add to the new set
   * @param second One of the elements(s) to add to the new set
   * @param rest   The vararg of elements to add to the new set
   *
   * @return A new immutable set with the elements added to it
   * @see #addAll(Collection)
   */
  @Override
  public ImmutableSet<E> add(E first, E second, E... rest) {
    Set<E> newUnderlying = new HashSet<>(underlying);
    newUnderlying.add(first);
    newUnderlying.add(second);
    Collections.addAll(newUnderlying, rest);
    return new ImmutableHashSet<>(newUnderlying);
  }

  /**
   * Creates a new immutable set object from the current one by adding all the specified elements to it.
   * This method should not be used to create new sets, but only to change the underlying content of the current one.
   *
   * @param items The elements(s) to add to the new set
   *
   * @return A new immutable set with the elements added to it
   * @see #add(Object)
   */
  @Override
  public ImmutableSet<E> addAll(Collection<? extends E> items) {
    Set<E> newUnderlying = new HashSet<>(underlying);
    newUnderlying.addAll(items);
    return new ImmutableHashSet<>(newUnderlying);
  }

  @Override
  public <R> ImmutableSet<R> map(Function<E, R> mapper) {
    // Different elements can map to the same result, so the new set can be smaller than this one.
    Set<R> newUnderlying = new HashSet<>(underlying.size());
    for(E e : this) {
      newUnderlying.add(mapper.apply(e));
    }
    return new ImmutableHashSet<>(newUnderlying);
  }

  @Override
  public <R> ImmutableSet<R> flatMap(Function<E, Iterable<R>> mapper) {
    Set<R> newUnderlying = new HashSet<>(underlying.size());
    for(E e : this) {
      Iterable<R> result = mapper.apply(e);
      for(R item : result) {
        newUnderlying.add(item);
      }
    }
    return new ImmutableHashSet<>(newUnderlying);
  }

  @Override
  public <R> ImmutableMap<E, R> toMap(Function<E, R> mapper) {
    Map<E, R> newUnderlying = new HashMap<>(underlying.size());
    for(E e : this) {
      newUnderlying.put(e, mapper.apply(e));
    }
    return new ImmutableHashMap<>(newUnderlying);
  }

  @Override
  public ImmutableSet<E> filter(Predicate<E> predicate) {
    // Half the size is only a capacity hint; the set grows if more than half the elements match.
    Set<E> newUnderlying = new HashSet<>(underlying.size() / 2);
    for(E e : this) {
      if(predicate.test(e)) {
        newUnderlying.add(e);
      }
    }
    return new ImmutableHashSet<>(newUnderlying);
  }

  @Override
  public boolean contains(E item) {
    return underlying.contains(item);
  }

  @Override
  public E[] toArray(E[] a) {
    // Follows the Collection.toArray contract, including the order of the underlying HashSet.
    return underlying.toArray(a);
  }

  @Override
  public ImmutableList<E> toList() {
    List<E> newUnderlying = new ArrayList<>();
    newUnderlying.addAll(underlying);
    return new ImmutableArrayList<>(newUnderlying);
  }

  @Override
  public Set<E> toSet() {
    // Returns a read-only view of the shared set, not a copy.
    return Collections.unmodifiableSet(underlying);
  }

  @Override
  public Collection<E> toCollection() {
    return Collections.unmodifiableCollection(underlying);
  }

  @Override
  public Iterator<E> iterator() {
    // Wrapping the set stops Iterator.remove from changing the underlying set.
    return Collections.unmodifiableCollection(underlying).iterator();
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // underlying is never null after construction, but both equals and hashCode still check for
    // null, and they must stay consistent with each other.
    result = prime * result + ((underlying == null) ? 0 : underlying.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if(this == obj)
      return true;
    if(obj == null)
      return false;
    // Equality requires the exact same class, so an instance of a subclass never equals an
    // ImmutableHashSet.
    if(getClass() != obj.getClass())
      return false;
    @SuppressWarnings("rawtypes") ImmutableHashSet other = (ImmutableHashSet) obj;
    if(underlying == null) {
      if(other.underlying != null)
        return false;
    } else if(!underlying.equals(other.underlying))
      return false;
    return true;
  }

  @Override
  public String toString() {
    return "Imm" + underlying.toString();
  }

}
