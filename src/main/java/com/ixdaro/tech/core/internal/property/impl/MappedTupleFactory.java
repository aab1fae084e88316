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

/** An implementation of an index mapping keys to entries for efficient reuse. */
public class MappedTupleFactory implements IMappedTupleFactory {

  private static final long serialVersionUID = -566442305467132904L;

  /** The index that maps each key to its position in the factored tuples. */
  @Getter private final Map<String, Integer> index;

  /** The keys in order to construct the index from. */
  private final List<String> keys;

  /**
   * Little cache of enrichers that are used by the current factory to avoid building them each time
   * they have to be reused with the same key set. The cache is set to {@code transient} because its
   * content can be reconstructed lazily.
   */
  private transient EnricherCache cache = new EnricherCache();

  /**
   * Constructor.
   *
   * @param keys the list of keys in the index.
   */
  public MappedTupleFactory(final List<String> keys) {

    // The list is kept as given, without copying, so later changes to it would change getKey and
    // getKeyCount while the index stays as built.
    this.keys = keys;
    this.index = createIndex(this.keys);
  }

  /**
   * Constructor.
   *
   * @param keys the keys in the index.
   */
  public MappedTupleFactory(final String... keys) {

    this.keys = Arrays.asList(keys);
    this.index = createIndex(this.keys);
  }

  /**
   * Create the index from the list of <i>keys</i>.
   *
   * @param keys the list of keys.
   * @return the map indexing the entries' positions.
   */
  private static Map<String, Integer> createIndex(final List<String> keys) {
    final int keyCount = keys.size();
    final Map<String, Integer> currentIndex = new HashMap<>(keyCount);

    // The keys are inserted in reverse order; a duplicate key is rejected.
    for (int i = keyCount - 1; i >= 0; i--) {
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
    return new MappedTuple(this, new Object[getKeyCount()]);
  }

  @Override
  public MappedTuple create(final Object... tuple) {
    // The array length must equal the key count, so that every key position has a slot.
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

    return new MappedTuple(this, data.toArray());
  }

  /**
   * @param key a key.
   * @return An exception to use if <i>key</i> is missing from the index.
   */
  protected IxdaRoRuntimeException unknownKeyException(final Object key) {
    final StringBuilder builder =
        new StringBuilder("Key does not exist in the mapped tuple index: ").append(key).append("\n");
    builder.append("Supported keys are [");
    // Keys are listed in the HashMap's iteration order, not in their position order.
    final Iterator<String> keyIterator = this.index.keySet().iterator();
    while (keyIterator.hasNext()) {
      final String indexedKey = keyIterator.next();
      builder.append(indexedKey);
      if (keyIterator.hasNext()) {
        builder.append(", ");
      }
    }
    builder.append("]");

    return new IxdaRoRuntimeException(builder.toString());
  }

  @Override
  public IMappedTupleEnricher getEnricher(final List<String> additionalKeys) {
    return this.cache.get(additionalKeys);
  }

  private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    this.cache = new EnricherCache();
  }

  /**
   * The goal of this cache is to avoid the overhead of having to re-create an enricher each time
   * it is required. It keeps a map from enrichment keys to (enrichment keys, enricher) entries, plus
   * the most recently used entry, which is checked first by identity of the enrichment keys.
   */
  private class EnricherCache {

    /** Caching map from enrichment keys to their entry. */
    final ConcurrentMap<List<String>, CacheEntry> cache = new ConcurrentHashMap<>();

    /** The most recently used entry. */
    CacheEntry current = new CacheEntry(null, null);

    protected class CacheEntry {

      List<String> configuredEnrichmentKeys;

      final MappedTupleEnricher enricher;

      /**
       * Creator.
       *
       * @param configuredEnrichmentKeys The enrichment keys configured over the enricher.
       * @param enricher The mapped tuple enricher for which those keys are valid.
       */
      public CacheEntry(
          final List<String> configuredEnrichmentKeys, final MappedTupleEnricher enricher) {
        super();
        this.configuredEnrichmentKeys = configuredEnrichmentKeys;
        this.enricher = enricher;
      }
    }

    /**
     * Obtain an enricher configured for a given list of enrichment keys.
     *
     * @param configuredEnrichmentKeys The enrichment keys configured over the enricher.
     * @return An enricher, bound to the current factory and configured for the given enrichment
     *     keys.
     */
    MappedTupleEnricher get(final List<String> configuredEnrichmentKeys) {
      final CacheEntry currentEntry = this.current;
      // The fast path compares lists by identity, so only the very same list instance skips the
      // map lookup; an equal but distinct list falls through to the map.
      if (currentEntry.configuredEnrichmentKeys == configuredEnrichmentKeys) {
        // Easy case where the current enricher is correctly configured.
        return currentEntry.enricher;
      }

      CacheEntry entry = this.cache.get(configuredEnrichmentKeys);
      if (entry == null) {
        // Not found in the cache, we need to build a new enricher from scratch.
        final MappedTupleEnricher enricher =
            new MappedTupleEnricher(MappedTupleFactory.this, configuredEnrichmentKeys);
        final CacheEntry newEntry = new CacheEntry(configuredEnrichmentKeys, enricher);
        // putIfAbsent keeps the first entry stored when threads race, so all callers receive the
        // same enricher for equal keys.
        final CacheEntry previous =
            this.cache.putIfAbsent(configuredEnrichmentKeys, newEntry);
        // Changes the most recently used entry, so that the next request with the same keys
        // skips the map lookup.
        if (previous != null) {
          // A concurrent thread cached this enricher before us.
          this.current = previous;
          return previous.enricher;
        }

        this.current = newEntry;
        return newEntry.enricher;
      }

      // Found the entry. Make it the current entry and return it.
      entry.configuredEnrichmentKeys = configuredEnrichmentKeys;
      this.current = entry;
      return entry.enricher;
    }
  }
}
