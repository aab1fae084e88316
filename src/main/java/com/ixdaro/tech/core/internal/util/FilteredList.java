/*
 * Presents the elements of a parent list that are instances of a given class as a list of their
 * own, backed by that parent with no copy. Streams, forEach and size filter the parent on each
 * call. Index-based calls map a view index to a parent index by scanning, and every write goes
 * straight to the shared parent, so changes show in both.
 */
package com.ixdaro.tech.core.internal.util;

import java.util.AbstractList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * Provides a list abstraction that allows to observe only sub-elements of a parent list. Most (it
 * may not be exactly all of them depending on performance considerations) operations will be
 * performed only on the sub-elements.
 *
 * @param <T> The type of observed elements
 * @param <E> The type of observable elements
 */
public class FilteredList<T extends E, E> extends AbstractList<T> {

  protected Class<T> clazz;
  protected List<E> parent;

  public FilteredList(final Class<T> c, final List<E> list) {
    clazz = c;
    parent = list;
  }

  @Override
  public Stream<T> stream() {
    return parent.stream().filter(e -> clazz.isInstance(e)).map(e -> clazz.cast(e));
  }

  @Override
  public Stream<T> parallelStream() {
    return parent.parallelStream().filter(e -> clazz.isInstance(e)).map(e -> clazz.cast(e));
  }

  @Override
  public void forEach(final Consumer<? super T> action) {
    parent.forEach(
        t -> {
          if (clazz.isInstance(t)) action.accept(clazz.cast(t));
        });
  }

  @Override
  public boolean add(final T e) {
    return parent.add(Objects.requireNonNull(e, "Null element provided"));
  }

  @Override
  public void add(final int index, final T element) {
    // Appending at the view's end adds at the parent's end, because getIndexInParent(size()) would
    // throw.
    if (index == size()) {
      parent.add(element);
    } else {
      parent.add(getIndexInParent(index), Objects.requireNonNull(element, "Null element provided"));
    }
  }

  /**
   * Counts matching elements down from index. With parent [a, 1, b, 2], clazz Integer and index 1,
   * i reaches 0 at position 1 and -1 at position 3, so 3 is returned.
   */
  protected int getIndexInParent(final int index) {
    int i = index;
    int j = 0;
    for (E e : parent) {
      if (clazz.isInstance(e) && --i < 0) {
        return j;
      }
      j++;
    }
    throw new IndexOutOfBoundsException(
        "Trying to access item at index: " + index + " from list of size: " + size());
  }

  @Override
  public T set(final int index, final T element) {
    return clazz.cast(
        parent.set(getIndexInParent(index), Objects.requireNonNull(element, "Null element provided")));
  }

  @Override
  public T remove(final int index) {
    return clazz.cast(parent.remove(getIndexInParent(index)));
  }

  @Override
  public boolean remove(final Object o) {
    // Unlike the index-based calls, this and contains act on the whole parent, including elements
    // of other types.
    return parent.remove(o);
  }

  @Override
  public boolean contains(final Object o) {
    return parent.contains(o);
  }

  @Override
  public T get(final int index) {
    return clazz.cast(parent.get(getIndexInParent(index)));
  }

  @Override
  public int size() {
    // Each call scans the whole parent, so index loops over get and size cost quadratic time.
    return (int) stream().count();
  }

  @Override
  public final boolean equals(final Object o) {
    return super.equals(o);
  }

  @Override
  public int hashCode() {
    return super.hashCode();
  }
}
