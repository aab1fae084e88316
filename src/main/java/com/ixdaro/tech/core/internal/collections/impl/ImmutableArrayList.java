package com.ixdaro.tech.core.internal.collections.impl;

import com.ixdaro.tech.core.internal.collections.ImmutableList;
import com.ixdaro.tech.core.internal.collections.ImmutableMap;
import com.ixdaro.tech.core.internal.collections.ImmutableSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collector;

/**
 * A Scala like List implemented on top of an array.<br>
 * The elements contained in this list are <b>not</b> fully immutable. However, the operations on this data structure
 * does not allow any modification.
 *
 * @param <E> Type of the immutable array list contents
 */
public class ImmutableArrayList<E> implements ImmutableList<E>, Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * The immutable empty list
   */
  protected static final ImmutableList EMPTY = new ImmutableArrayList();
  /**
   * The underlying array of elements
   */
  protected final E[] underlying;
  /**
   * The underlying list size
   */
  protected final int size;

  /**
   * Builds an empty immutable list
   */
  @SuppressWarnings("unchecked")
  protected ImmutableArrayList() {
    this.underlying = createArray(0);
    this.size = this.underlying.length;
  }

  /**
   * Creates a new immutable list from an array, without copying it
   *
   * @param underlying The underlying list of elements
   */
  protected ImmutableArrayList(E[] underlying) {
    // The array is kept, not copied, so the caller must not change it afterwards or this list
    // changes too.
    this.underlying = underlying;
    this.size = this.underlying.length;
  }

  /**
   * Creates a new immutable list from a mutable list
   *
   * @param underlying The underlying list of elements
   */
  @SuppressWarnings("unchecked")
  protected ImmutableArrayList(List<E> underlying) {
    // The list is copied into a new Object array, so later changes to the source list do not show
    // here.
    this.underlying = underlying.toArray(createArray(underlying.size()));
    this.size = this.underlying.length;
  }

  /**
   * Create the underlying array for the given size
   *
   * @param size Size of the underlying array
   *
   * @return a new array of type E with the given size.
   */
  @SuppressWarnings("unchecked")
  protected E[] createArray(int size) {
    // Unchecked but it will work as underlying is a array of Object under the hood
    return (E[]) new Object[size];
  }

  /**
   * @return The empty immutable list. There is no need to cast it to a typed list as it is really, really empty.
   */
  @SuppressWarnings("unchecked")
  public static <T> ImmutableList<T> empty() {
    return EMPTY;
  }

  /**
   * Creates an immutable list from the elements (vararg).
   *
   * @param items The elements to include in the returned list
   *
   * @return A new immutable list containing the elements passed as parameter
   */
  @SafeVarargs
  public static <T> ImmutableList<T> of(T... items) {
    // Arrays.asList wraps the varargs array, and the List constructor then copies it, so the
    // caller's array is not shared.
    return new ImmutableArrayList<T>(Arrays.asList(items));
  }

  /**
   * Creates an immutable list from the elements contained in a given Java collection.
   *
   * @param items The collection to convert into a list
   *
   * @return A new immutable list containing the elements of the underlying collection
   * */
  public static <T> ImmutableList<T> of(Collection<? extends T> items) {
    return new ImmutableArrayList<T>(new ArrayList<T>(items));
  }

  /**
   * Creates an immutable list from the elements contained in a given Java list.
   *
   * @param items The collection to convert into a list
   *
   * @return A new immutable list containing the elements of the underlying collection
   */
  @SuppressWarnings("unchecked")
  public static <T> ImmutableList<T> of(List<? extends T> items) {
    // The unchecked cast is only a type view; the List constructor copies the elements.
    return new ImmutableArrayList<T>((List<T>) items);
  }

  @Override
  public Iterator<E> iterator() {
    return new Iter<E>(underlying);
  }

  protected static class Iter<E> implements Iterator<E> {

    protected final E[] array;
    protected int pos;

    public Iter(E[] array) {
      this.array = array;
      pos = 0;
    }

    @Override
    public boolean hasNext() {
      return array.length > pos;
    }

    @Override
    public E next() {
      if(!hasNext()) {
        throw new NoSuchElementException();
      }
      return array[pos++];
    }

  }

  @Override
  public ImmutableList<E> add(E item) {
    // Every add copies the whole array, so building a list of n items one add at a time costs
    // O(n²).
    @SuppressWarnings("unchecked") E[] newArray = createArray(size() + 1);
    System.arraycopy(underlying, 0, newArray, 0, size());
    newArray[size()] = item;
    return new ImmutableArrayList<>(newArray);
  }

  @Override
  public ImmutableList<E> add(E first, E second, E... rest) {
    // The array is sized size + 2 + rest.length; for example, 3 existing items plus first, second
    // and 2 rest gives 7.
    @SuppressWarnings("unchecked") E[] newArray = createArray(size() + 2 + rest.length);
    System.arraycopy(underlying, 0, newArray, 0, size());
    newArray[size()] = first;
    newArray[size() + 1] = second;
    System.arraycopy(rest, 0, newArray, size() + 2, rest.length);
    return new ImmutableArrayList<>(newArray);
  }

  @Override
  public ImmutableList<E> addAll(Collection<? extends E> ts) {
    // The array is sized from ts.size() before iterating, so the collection must not change while
    // it is copied.
    @SuppressWarnings("unchecked") E[] newArray = createArray(size() + ts.size());
    System.arraycopy(underlying, 0, newArray, 0, size());
    int writePos = size();
    for(E t : ts) {
      newArray[writePos++] = t;
    }
    return new ImmutableArrayList<>(newArray);
  }

  @Override
  public int size() {
    return size;
  }

  protected E[] cloneToArray() {
    @SuppressWarnings("unchecked") E[] result = createArray(size());
    System.arraycopy(underlying, 0, result, 0, size);
    return result;
  }

  @Override
  @SuppressWarnings("unchecked")
  public E[] toArray(E[] a) {
    // This follows the Collection.toArray contract: an array that is large enough is filled, and
    // the slot just after the last element is set to null.
    if(a.length >= size) {
      System.arraycopy(underlying, 0, a, 0, size);
      if(a.length > size) {
        a[size] = null;
      }
      return a;
    } else {
      // Arrays.copyOf with a.getClass() keeps the runtime component type of the array the caller
      // passed in.
      return (E[]) Arrays.copyOf(underlying, size, a.getClass());
    }
  }

  @Override
  public E get(int index) {
    // There is no range check beyond the array's own, so a bad index throws
    // ArrayIndexOutOfBoundsException.
    return underlying[index];
  }

  @Override
  public String join(String separator) {
    StringBuilder sb = new StringBuilder();
    boolean first = true;
    for(E t : underlying) {
      if(!first) {
        sb.append(separator);
      }
      first = false;
      // A null element throws NullPointerException here.
      sb.append(t.toString());
    }
    return sb.toString();
  }

  @Override
  @SuppressWarnings("unchecked")
  public <R> ImmutableList<R> map(Function<E, R> mapper) {
    // Results are stored straight into a new array, which the new list takes without copying.
    R[] newArray = (R[]) new Object[size];
    for(int i = 0; i < size; i++) {
      newArray[i] = mapper.apply(underlying[i]);
    }
    return new ImmutableArrayList<>(newArray);
  }

  @Override
  public <R> ImmutableList<R> map(BiFunction<E, Integer, R> mapper) {
    int index = 0;
    List<R> newUnderlying = new ArrayList<>(size());
    for(E t : underlying) {
      newUnderlying.add(mapper.apply(t, index++));
    }
    return new ImmutableArrayList<>(newUnderlying);
  }

  @Override
  public <R> ImmutableList<R> flatMap(Function<E, Iterable<R>> mapper) {
    List<R> newUnderlying = new ArrayList<>();
    for(E t : underlying) {
      Iterable<R> toAdd = mapper.apply(t);
      for(R r : toAdd) {
        newUnderlying.add(r);
      }
    }
    return new ImmutableArrayList<>(newUnderlying);
  }

  @Override
  public <R> ImmutableSet<R> flatMapSet(Function<E, ImmutableSet<R>> mapper) {
    HashSet<R> newUnderlying = new HashSet<>();
    for(E t : underlying) {
      ImmutableSet<R> toAdd = mapper.apply(t);
      newUnderlying.addAll(toAdd.toCollection());
    }
    return ImmutableHashSet.of(newUnderlying);
  }

  @Override
  public ImmutableList<E> filter(Predicate<E> predicate) {
    if(isEmpty()) {
      // An empty list has nothing to filter, so the same instance is returned instead of a new
      // one.
      return this;
    } else {
      List<E> newUnderlying = new ArrayList<>();
      for(E t : this) {
        if(predicate.test(t)) {
          newUnderlying.add(t);
        }
      }
      return new ImmutableArrayList<>(newUnderlying);
    }
  }

  /**
   * Converts this list into a Java collection.
   *
   * @return A fixed-size Java list holding a copy of the elements of this list
   */
  @Override
  public List<E> toList() {
    // A clone is wrapped so writes through the returned fixed-size list cannot reach this list's
    // array.
    return Arrays.asList(cloneToArray());
  }

  /**
   * Returns the last element of the list.
   *
   * @return The last element of the list
   *
   * @throws NoSuchElementException If the list is empty
   */
  @Override
  public E last() {
    if(size == 0) {
      throw new NoSuchElementException();
    } else {
      return underlying[size - 1];
    }
  }

  @Override
  public ImmutableSet<E> toSet() {
    Set<E> newUnderlying = new HashSet<>();
    for(E t : this) {
      newUnderlying.add(t);
    }
    return new ImmutableHashSet<>(newUnderlying);
  }

  @Override
  public <V> ImmutableMap<E, V> toMap(Function<E, V> valuesSupplier) {
    return toMap(k -> k, valuesSupplier);
  }

  @Override
  public <KeyT, V> ImmutableMap<KeyT, V> toMap(Function<E, KeyT> keysSupplier, Function<E, V> valuesSupplier) {
    Map<KeyT, V> newUnderlying = new HashMap<>();
    // We cannot use map here as we may have duplicated keys
    for(E t : this) {
      // If two elements give the same key, the later element's value wins.
      newUnderlying.put(keysSupplier.apply(t), valuesSupplier.apply(t));
    }
    return new ImmutableHashMap<>(newUnderlying);
  }

  @Override
  public ImmutableList<E> sort(Comparator<E> comparator) {
    // An empty list is returned as is; otherwise a copy is sorted so this list stays unchanged.
    if(isEmpty()) {
      return this;
    } else {
      E[] newUnderlying = cloneToArray();
      Arrays.sort(newUnderlying, comparator);
      return new ImmutableArrayList<>(newUnderlying);
    }
  }

  public static <T> Collector<T, ArrayList<T>, ImmutableList<T>> collector() {
    return new Collector<T, ArrayList<T>, ImmutableList<T>>() {

      @Override
      public Supplier<ArrayList<T>> supplier() {
        return ArrayList::new;
      }

      @Override
      public BiConsumer<ArrayList<T>, T> accumulator() {
        return ArrayList::add;
      }

      @Override
      public BinaryOperator<ArrayList<T>> combiner() {
        // Merges partial results in place for parallel streams, keeping a's elements before b's.
        return (a, b) -> {
          a.addAll(b);
          return a;
        };
      }

      @Override
      public Function<ArrayList<T>, ImmutableList<T>> finisher() {
        // The accumulated ArrayList is copied into an array by the List constructor.
        return ImmutableArrayList::new;
      }

      @Override
      public Set<Characteristics> characteristics() {
        return Collections.emptySet();
      }
    };
  }

  @Override
  public String toString() {
    return Arrays.toString(underlying);
  }

}
