package com.ixdaro.tech.core.internal.collections.impl;

import com.ixdaro.tech.core.internal.collections.ImmutableMap;
import com.ixdaro.tech.core.internal.collections.ImmutableSet;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

/**
 * Immutable map implemented over a {@link java.util.HashMap} implementation. As we create a copy of the underlying
 * collection each time we add/suppress/update the Map, it will be relatively slow.
 *
 * @param <K> Type of the immutable map keys
 * @param <V> Type of the immutable map values
 */
public class ImmutableHashMap<K, V>
    implements ImmutableMap<K, V>, Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * The underlying map data structure
   */
  protected final Map<K, V> underlying;

  /**
   * One shared empty map serves all key and value types; it is backed by Collections.emptyMap, so
   * it holds no entries.
   */
  protected static final ImmutableHashMap EMPTY = new ImmutableHashMap();

  /**
   * Constructor on an empty underlying map
   */
  protected ImmutableHashMap() {
    underlying = Collections.emptyMap();
  }

  /**
   * Main constructor. It won't create a copy of the underlying map (too slow) so make sure to never modify/access it from with code.
   *
   * @param underlying The typed underlying map
   */
  protected ImmutableHashMap(Map<K, V> underlying) {
    // The map is kept, not copied; of(Map) passes a private copy, but subclasses calling this
    // constructor must not share a map they keep changing.
    this.underlying = underlying;
  }

  /**
   * Returns and empty immutable map casted to the required type parameter
   *
   * @see ImmutableHashMap#EMPTY
   */
  @SuppressWarnings("unchecked")
  public static <K, V> ImmutableMap<K, V> empty() {
    return EMPTY;
  }

  public static <K, V> ImmutableMap<K, V> of(Map<K, V> map) {
    HashMap<K, V> immutableUnderlying = new HashMap<>(map);
    return new ImmutableHashMap<>(immutableUnderlying);
  }

  /**
   * Creates a new immutable map object from the current one by w/ the specified couple (key, value).
   * This method should not be used to create new map, but only to change the underlying content of the current one.
   *
   * @param key   The key of the new element to add to the map
   * @param value The value of the new element to add to the map
   *
   * @return A new map with the new couple added to it
   */
  @Override
  public ImmutableMap<K, V> put(K key, V value) {
    // Each put copies the whole map, so n successive puts cost O(n²).
    Map<K, V> clonedUnderlying = new HashMap<>(underlying);
    clonedUnderlying.put(key, value);
    return new ImmutableHashMap<>(clonedUnderlying);
  }

  /**
   * Like {@link ImmutableHashMap#put(Object, Object)} but to add all element of another immutable map
   *
   * @param values The immutable map to add items to
   *
   * @return A new map with the values added to it
   */
  @Override
  public ImmutableMap<K, V> putAll(ImmutableMap<K, V> values) {
    Map<K, V> clonedUnderlying = new HashMap<>(underlying);
    // Entries from values overwrite existing entries that have the same key.
    values.forEach(clonedUnderlying::put);
    return new ImmutableHashMap<>(clonedUnderlying);
  }

  /**
   * Creates a new immutable map object from the current one by w/o the specified key element.
   * This method should not be used to create new maps, but only to change the underlying content of the current one.
   *
   * @param key The key to remove from the new map
   *
   * @return A new map without the given key
   */
  @Override
  public ImmutableMap<K, V> remove(K key) {
    Map<K, V> clonedUnderlying = new HashMap<>(underlying);
    clonedUnderlying.remove(key);
    return new ImmutableHashMap<>(clonedUnderlying);
  }

  @Override
  public V get(K key) {
    return underlying.get(key);
  }

  @Override
  public ImmutableSet<Map.Entry<K, V>> entrySet() {
    // The entry set is copied into a new HashSet, so the result does not change with this map.
    return ImmutableHashSet.of(underlying.entrySet());
  }

  @Override
  public ImmutableSet<K> keys() {
    return ImmutableHashSet.of(underlying.keySet());
  }

  @Override
  public ImmutableSet<V> values() {
    // Duplicate values collapse, so the result can be smaller than size().
    return ImmutableHashSet.<V>empty().addAll(underlying.values());
  }

  @Override
  public <ValueT> ImmutableMap<K, ValueT> mapValues(BiFunction<K, V, ValueT> mapper) {
    Map<K, ValueT> newUnderlying = new HashMap<>();
    for(Map.Entry<K, V> e : underlying.entrySet()) {
      newUnderlying.put(e.getKey(), mapper.apply(e.getKey(), e.getValue()));
    }
    return new ImmutableHashMap<>(newUnderlying);
  }

  @Override
  public int size() {
    return underlying.size();
  }

  @Override
  public boolean isEmpty() {
    return underlying.isEmpty();
  }

  @Override
  public String toString() {
    // The "Imm" prefix marks immutable collections in output; ImmutableHashSet uses the same
    // prefix.
    return "Imm" + underlying.toString();
  }

  @Override
  public ImmutableMap<K, V> print(String label) {
    System.out.println(label + " " + this);
    return this;
  }

  @Override
  public Map<K, V> toMap() {
    // Returns a read-only view, not a copy.
    return Collections.unmodifiableMap(underlying);
  }

  @Override
  public boolean containsKey(K key) {
    return underlying.containsKey(key);
  }
}
