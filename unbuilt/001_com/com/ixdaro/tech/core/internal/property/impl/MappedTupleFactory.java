package com.ixdaro.tech.core.internal.property.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.property.IMappedTupleEnricher;
import com.ixdaro.tech.core.api.property.IMappedTupleFactory;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import lombok.Getter;

/**
 * Implementation of {@link IMappedTupleFactory}.
 */
public class MappedTupleFactory implements IMappedTupleFactory {

  /**
   * Class UID for serialization.
   */
  private static final long serialVersionUID = 60200L;

  /** The index of keys. */
  @Getter
  private final Map<String, Integer> index;

  /** The mapping of the factory. */
  private final List<String> keys;

  /**
   * Enrichers are cached per factory instance, and the cache is not part of the serialized form.
   */
  private transient EnricherCache cache = new EnricherCache();

  private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    this.cache = new EnricherCache();
  }

  /**
   * Constructor.
   *
   * @param keys their keys
   */
  public MappedTupleFactory(final List<String> keys) {
    this.keys = keys;
    // The index is built from the stored list, so position n in the index is element n of keys; a
    // duplicate key throws IllegalArgumentException here.
    this.index = createIndex(this.keys);
  }

  /**
   * Constructor.
   *
   * @param keys their keys
   */
  public MappedTupleFactory(final String... keys) {
    // Arrays.asList gives a fixed-size list backed by the varargs array, so writes through either
    // one show in the other.
    this.keys = Arrays.asList(keys);
    this.index = createIndex(this.keys);
  }

  /**
   * Maps each key to its list position, e.g. ["a", "b"] gives a=0, b=1. The map is presized to
   * keyCount so filling it never rehashes.
   */
  private static Map<String, Integer> createIndex(final List<String> keys) {
    final int keyCount = keys.size();
    final Map<String, Integer> currentIndex = HashMap.newHashMap(keyCount);

    for (int i = keyCount - 1; i >= 0; --i) {
      // put returns the earlier position when the key was already seen, which is how duplicates
      // are caught in a single pass.
      final Integer previous = currentIndex.put(keys.get(i), i);

      if (previous != null) {
        throw new IllegalArgumentException(
            "Key cannot be defined twice in the factory: " + keys.get(i));
      }
    }

    return currentIndex;
  }

  @Override
  public int getKeyCount() {
    return this.keys.size();
  }

  @Override
  public int getKeyPosition(final Object key) {
    final Integer position = this.index.get(key);
    // Unknown keys give -1, so callers must check the result before using it as an array position.
    return position == null ? -1 : position;
  }

  @Override
  public String getKey(final int position) {
    return this.keys.get(position);
  }

  @Override
  public boolean containsKey(final Object key) {
    return this.index.containsKey(key);
  }

  @Override
  public MappedTuple create() {
    // Every slot starts as null.
    return new MappedTuple(this, new Object[getKeyCount()]);
  }

  @Override
  public MappedTuple create(final Object... tuple) {
    if (tuple.length != this.keys.size()) {
      throw new IllegalArgumentException("Tuple size must be equal to the mapped key count.");
    }

    return new MappedTuple(this, tuple);
  }

  @Override
  public MappedTuple create(final List<?> data) {
    if (data.size() != this.keys.size()) {
      throw new IllegalArgumentException("Tuple size must be equal to the mapped key count.");
    }

    // toArray copies the list into a new array of the checked length.
    return new MappedTuple(this, data.toArray());
  }

  /**
   * Returns an exception indicating that the given key was not found in the internal index.
   *
   * @param key
   *          the given key
   *
   * @return the exception
   */
  protected IxdaRoRuntimeException unknownKeyException(final Object key) {
    final StringBuilder builder = new StringBuilder()
        .append("Key does not exist in the mapped tuple index: ")
        .append(key)
        .append("\n");
    builder.append("Supported keys are [");
    // Keys are listed in HashMap iteration order, not in key position order.
    for (final Iterator<String> keyIterator = this.index.keySet().iterator(); keyIterator
        .hasNext();) {
      final String indexedKey = keyIterator.next();
      builder.append(indexedKey);
      if (keyIterator.hasNext()) {
        builder.append(", ");
      }
    }
    builder.append("]");
    return new IxdaRoRuntimeException(builder.toString());
  }

  /**
   * Returns an {@link IMappedTupleEnricher} that adds the given keys to the tuples of this
   * factory. Enrichers are cached per list of additional keys.
   *
   * @param additionalKeys
   *          the keys to add to the enricher
   * @return a {@link IMappedTupleEnricher} that adds the
   *         keys in additionalKeys to the tuple
   */
  @Override
  public IMappedTupleEnricher getEnricher(final List<String> additionalKeys) {
    return this.cache.get(additionalKeys);
  }

  /**
   * A cache of {@link MappedTupleEnricher}s, keyed by their additional keys, that remembers the
   * last used entry.
   * Used by {@link MappedTupleFactory#getEnricher(List)} to avoid recreating one Enricher
   * for each tuple it has to enrich.
   */
  private class EnricherCache {

    /** The cache. */
    final ConcurrentMap<List<String>, CacheEntry> cache = new ConcurrentHashMap<>();

    /** The current cache entry. */
    CacheEntry current = new CacheEntry(null, null);

    /**
     * The entry class and its configured keys.
     * The current entry is first checked by reference equality of the configured keys, before
     * falling back to the equality-based lookup in the map.
     */
    protected class CacheEntry {
      /** The configured enrichment keys. */
      List<String> configuredEnrichmentKeys;
      /** The enricher. */
      final MappedTupleEnricher enricher;

      /**
       * Constructor.
       *
       * @param configuredEnrichmentKeys
       *          the keys to add to the enricher.
       * @param enricher
       *          the enricher.
       */
      public CacheEntry(final List<String> configuredEnrichmentKeys,
          final MappedTupleEnricher enricher) {
        this.configuredEnrichmentKeys = configuredEnrichmentKeys;
        this.enricher = enricher;
      }
    }

    /**
     * Returns an enricher which will add keys configuredEnrichmentKeys to the mapped tuple factory
     * associated to this {@link EnricherCache}.
     *
     * @param configuredEnrichmentKeys
     *          the keys to add to the enricher
     * @return an enricher which will add keys configuredEnrichmentKeys
     */
    MappedTupleEnricher get(final List<String> configuredEnrichmentKeys) {

      // Fast path on reference identity. Equal but distinct lists miss it and fall back to the map
      // lookup below.
      final CacheEntry last = this.current;
      if (last.configuredEnrichmentKeys == configuredEnrichmentKeys) {
        return last.enricher;
      } else {
        final CacheEntry entry = this.cache.get(configuredEnrichmentKeys);
        if (entry == null) {
          final MappedTupleEnricher enricher =
              new MappedTupleEnricher(MappedTupleFactory.this, configuredEnrichmentKeys);
          final CacheEntry newEntry = new CacheEntry(configuredEnrichmentKeys, enricher);
          // Another thread may insert first; reusing its entry keeps one enricher per key list.
          final CacheEntry previous =
              this.cache.putIfAbsent(configuredEnrichmentKeys, newEntry);
          if (previous != null) {
            this.current = previous;
            return previous.enricher;
          } else {
            this.current = newEntry;
            return newEntry.enricher;
          }
        } else {
          // Rebinds the entry to the caller's list instance, so a repeat call with that same
          // instance takes the fast path. The map key stays the list first inserted.
          entry.configuredEnrichmentKeys = configuredEnrichmentKeys;
          this.current = entry;
          return entry.enricher;
        }
      }
    }
  }

}
