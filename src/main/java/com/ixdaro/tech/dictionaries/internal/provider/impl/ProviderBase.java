package com.ixdaro.tech.dictionaries.internal.provider.impl;

import static com.ixdaro.tech.core.internal.log.LoggerSwitcher.fine;

import com.ixdaro.tech.concurrency.internal.ThreadSafeLazyInitializer;
import com.ixdaro.tech.core.api.exceptions.service.ConflictException;
import com.ixdaro.tech.core.api.exceptions.service.NotFoundException;
import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.dictionaries.internal.impl.DictionaryFactory;
import com.ixdaro.tech.dictionaries.internal.provider.IApplicationDictionaryProvider.GlobalDictionaryKey;
import com.ixdaro.tech.dictionaries.internal.provider.IApplicationDictionaryProvider.IDomainDictionaryKey;
import com.ixdaro.tech.dictionaries.internal.provider.IDomainKey;

import jakarta.annotation.Nullable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * Base class supporting dictionary transactions.
 *
 * <p>It holds a configuration and a cache of dictionaries per key.
 *
 */
@AllArgsConstructor
class ProviderBase {

  private static final Logger LOGGER = TechLoggerConstants.DICTIONARY_LOGGER;

  private static final Logger OLD_LOGGER = Logger.getLogger(ProviderBase.class.getName());

  /**
   * This is the domain of every shared internal key. It has no equals override, so only this exact
   * instance matches it, and toString only gives it a readable form in logs.
   */
  protected static final IDomainKey SHARED_DOMAIN_KEY =
      new IDomainKey() {
        @Override
        public String toString() {
          return "SharedDomainKey{}";
        }
      };

  /**
   * The id comes from sharedCounter, so each shared key created by one provider is distinct, for
   * example 0, 1, 2 in creation order.
   */
  @Value
  private static class SharedDictionaryKey implements IDomainDictionaryKey {
  	private int id;
  }

  /** Counter used to uniquely generated {@link SharedDictionaryKey} */
  private final AtomicInteger sharedCounter;

  /** Mapping from external key to internal identifier of the underlying dictionary */
  private final Map<GlobalDictionaryKey, GlobalDictionaryKey> internalMapping;
  /** Configuration. */
  private final Map<GlobalDictionaryKey, DictionaryConfiguration> dicConfigs;
  /** Cache. */
  private final Map<GlobalDictionaryKey, Supplier<IWritableDictionary<?>>> dicoMap;

  /** Default constructor. */
  public ProviderBase() {
    this(new AtomicInteger(0), new ConcurrentHashMap<>(), new ConcurrentHashMap<>(), new ConcurrentHashMap<>());
  }

  /**
   * The maps are new, but the suppliers in the cache are the same objects, so the copy and the
   * source hand out the same dictionary instances until one side replaces an entry. The counter
   * continues from the source's value, so the copy does not reuse ids already handed out.
   */
  public static ProviderBase copyOf(final ProviderBase base) {
    return new ProviderBase(
        new AtomicInteger(base.sharedCounter.get()),
        new ConcurrentHashMap<>(base.internalMapping),
        new ConcurrentHashMap<>(base.dicConfigs),
        new ConcurrentHashMap<>(base.dicoMap));
  }

  /**
   * Returns null when the external key was never created or has been removed. Callers turn null
   * into an empty result or a NotFoundException.
   */
  @Nullable
  private GlobalDictionaryKey getInternalKey(final GlobalDictionaryKey externalKey) {
    return internalMapping.get(externalKey);
  }

  /**
   * Get the dictionary for the given external key.
   *
   * @param externalKey identifier of the dictionary to get
   * @return The dictionary. Creation is lazy, so it can be the first time a thread has accessed the
   *     dictionary.
   */
  Optional<IWritableDictionary<?>> getDictionary(final GlobalDictionaryKey externalKey) {
    final GlobalDictionaryKey internalKey = getInternalKey(externalKey);
    if (null == internalKey) {
      return Optional.empty();
    }
    final Supplier<IWritableDictionary<?>> lazy = dicoMap.get(internalKey);
    // Every internal key that the mapping points to must have a cache entry. A missing entry means
    // the mapping and the cache are out of sync.
    assert lazy != null : externalKey + " " + internalKey;
    return Optional.of(lazy.get());
  }

  /**
   * Create a new dictionary with a given key and configuration. Can be both created lazily or with
   * an existing dictionary.
   *
   * @param externalKey identifier of that new dictionary
   * @param config configuration of the new dictionary
   * @param dictionary optional underlying dictionary
   * @return false iff the dictionary was simply ignored
   * @throws com.ixdaro.tech.core.api.exceptions.service.ConflictException if there is already a dictionary with this key and the
   *     input configuration is not consistent with the existing one.
   */
  boolean newDictionary(
      final GlobalDictionaryKey externalKey,
      final DictionaryConfiguration config,
      final IWritableDictionary<Object> dictionary) {
    // A key that is already mapped, including one whose mapping was redirected to a shared
    // dictionary by a merge, is checked against the configuration of the dictionary it currently
    // points to.
    final GlobalDictionaryKey existingKey = getInternalKey(externalKey);
    // Check if the new dictionary is compatible with the already existing one
    if (existingKey != null) {
    // Compatible, ignore the new request
      if (config.isCompatible(dicConfigs.get(existingKey))) {
        fine(
            OLD_LOGGER,
            LOGGER,
            () ->
                "A dictionary creation request was ignored for the key "
                + externalKey
                + " as this key already exists with the same dictionary configuration.");
        return false;
      }
      // Forbidden, Inconsistent!
      else {
        throw new ConflictException(
          externalKey.toString() + " Incompatible configurations - New config : " + config + " vs existing config : "
            + dicConfigs.get(existingKey));
      }
    }
    // Create the new dictionary
    dicConfigs.put(externalKey, config);
	  // A new dictionary is its own internal key. Only a merge later redirects it to another key.
	  internalMapping.put(externalKey, externalKey);
    // A supplied dictionary is served exactly as given. Without one, creation waits until the
    // first get.
    if (dictionary != null) {
      dicoMap.put(externalKey, () -> dictionary);
    } else {
      unsafeSetDictionary(externalKey, config);
    }
    return true;
  }

  /**
   * Modify the configuration of a dictionary.
   *
   * @param externalKey key of the dictionary to modify
   * @param config new configuration of the existing dictionary
   * @throws com.ixdaro.tech.core.api.exceptions.service.NotFoundException if the dictionary do not exist
   */
  void editDictionary(final GlobalDictionaryKey externalKey, final DictionaryConfiguration config) {
    final GlobalDictionaryKey internalKey = getInternalKey(externalKey);
    if (internalKey == null) {
      throw new NotFoundException(
        "Attempts the modification of a non-existing dictionary : " + externalKey.toString());
    }
    // The configuration is stored under the internal key. If that key is shared, the new
    // configuration and the fresh dictionary apply to every external key that points to it.
    dicConfigs.put(internalKey, config);
    internalMapping.put(externalKey, internalKey);

    // Refresh the wrapped dictionary
    unsafeSetDictionary(internalKey, config);
  }

  /**
   * Remove the dictionary having the given key.
   *
   * @param externalKey key of the dictionary to remove
   * @throws com.ixdaro.tech.core.api.exceptions.service.NotFoundException if the dictionary do not exist
   */
  void removeDictionary(final GlobalDictionaryKey externalKey) {
    final GlobalDictionaryKey existingKey = getInternalKey(externalKey);
    if (existingKey == null) {
      throw new NotFoundException("Attempting to delete a non-existing dictionary : " + externalKey.toString());
    }
    // The mapping is removed only while it still points to existingKey. The configuration and
    // dictionary are dropped only when no other key points to them; if this key held them for
    // other keys, they move under one of those keys.
    internalMapping.remove(externalKey, existingKey);
    final Optional<GlobalDictionaryKey> remainingKey =
        internalMapping.entrySet().stream()
            .filter(entry -> entry.getValue().equals(existingKey))
            .map(Map.Entry::getKey)
            .findAny();
    if (!remainingKey.isPresent()) {
      unsafeRemoveDic(existingKey);
    } else if (existingKey.equals(externalKey)) {
      final GlobalDictionaryKey newInternalKey = remainingKey.get();
      dicConfigs.put(newInternalKey, dicConfigs.get(existingKey));
      dicoMap.put(newInternalKey, dicoMap.get(existingKey));
      recursiveChangeDictionary(existingKey, newInternalKey);
      unsafeRemoveDic(existingKey);
    }
  }

  /**
   * Reset the dictionary with the given key to its initial state. Deleting all registered values
   * from it.
   *
   * @param dictionaryKey key of the dictionary to reset
   * @throws com.ixdaro.tech.core.api.exceptions.service.NotFoundException if the dictionary do not exist
   */
  void resetDictionary(final GlobalDictionaryKey dictionaryKey) {
    // Resetting replaces the cached supplier with a new lazy one built from the stored
    // configuration, so the old values disappear for every key that shares this internal key.
    final GlobalDictionaryKey internalKey = getInternalKey(dictionaryKey);
    if (internalKey == null) {
      throw new NotFoundException(
        "Attempts the modification of a non-existing dictionary : " + dictionaryKey.toString());
    } else {
      // Replace the value in the cache
      unsafeSetDictionary(internalKey, dicConfigs.get(internalKey));
    }
  }

  /**
   * Instantiate a new dictionary with a given key and configuration and put it in the cache.
   * **Should only be called when you know that the given key already exists.**
   *
   * @param internalKey key of the dictionary to modify
   * @param config configuration of the modified dictionary
   */
  private void unsafeSetDictionary(
      final GlobalDictionaryKey internalKey, final DictionaryConfiguration config) {
    // Refresh the cache with the given key
    this.dicoMap.put(
        internalKey,
        new ThreadSafeLazyInitializer<>(
            () ->
                DictionaryFactory.createSingle(config.getFieldType(), config.getSettings()))
            ::get);
  }

  /**
   * Merge two dictionaries. Apply the first dictionary configuration to both dictionaries.
   *
   * @param mainKey key of the dictionary to keep
   * @param mergedKey key of the dictionary to merge into the first one
   * @return the list of all the impacted keys which dictionary configuration have changed
   */
  Map<GlobalDictionaryKey, Set<ImpactType>> mergeDictionaries(
      final GlobalDictionaryKey mainKey, final GlobalDictionaryKey mergedKey) {
    // The lookups run before the equality check, so merging a key with itself still throws
    // NotFoundException when that key is unknown.
    final GlobalDictionaryKey internalMainKey = getInternalKey(mainKey);
    if (internalMainKey == null) {
      throw new NotFoundException("Cannot merge the following dictionary key : " 
        + mergedKey + " into " 
        + mainKey + " : " 
        + mainKey + " is not a valid dictionary key."
      );
    }
    final GlobalDictionaryKey internalMergedKey = getInternalKey(mergedKey);
    if (internalMergedKey == null) {
      throw new NotFoundException("Cannot merge the following dictionary key : " 
        + mergedKey + " into " 
        + mainKey + " : " 
        + mergedKey + " is not a valid dictionary key.");
    }

    // Both keys have been merged, nothing to do
    if (internalMergedKey.equals(internalMainKey)) {
      // Nothing has changed
      return Map.of();
    }

    // Both configurations are present here because every mapped internal key has a configuration
    // until unsafeRemoveDic drops it.
    final DictionaryConfiguration mainConfig = dicConfigs.get(internalMainKey);
    final DictionaryConfiguration mergedConfig = dicConfigs.get(internalMergedKey);
    // Check incompatibility
    if (!mainConfig.isCompatible(mergedConfig)) {
        throw new ConflictException(
            String.format(
                "Incompatible dictionary types for %s and %s: %s and %s are incompatible",
                mainKey, mergedKey, mainConfig, mergedConfig));
    }

    // Merge both dictionary domains: every key that point to the merged dictionary
    // now points to the main dictionary.
    // TransactionResults
    final Map<GlobalDictionaryKey, Set<ImpactType>> impacts = new HashMap<>();
    // The main key is recorded as MERGED_INTO. External keys that pointed to the merged dictionary
    // are recorded as CHANGED, and that set can include mergedKey itself.
    impacts.computeIfAbsent(mainKey, ignored -> new HashSet<>()).add(ImpactType.MERGED_INTO);
    internalMapping.entrySet().stream()
    // Get every keys that point toward the merged internal key
        .filter(entry -> entry.getValue().equals(internalMergedKey))
        .map(Map.Entry::getKey)
        .forEach(
            externalKey ->
              // Replace the dictionary configuration for the given internal key
            impacts
                .computeIfAbsent(externalKey, ignored -> new HashSet<>())
                .add(ImpactType.CHANGED));
    // When both internal keys are in the same domain and the main key is not shared, redirecting
    // the pointers is enough. Otherwise the result has to live under a key of the shared domain.
    if (internalMainKey.getDomainKey().equals(internalMergedKey.getDomainKey())) {
      // change all pointers to merged dictionary to the main one
      recursiveChangeDictionary(internalMergedKey, internalMainKey);
    } else {
      // domainKey are not the same:
      //    | dicoKeys were not shared: add a shared dictionary.
      //    | The main dictionary was not shared: create a fresh shared dictionary
      //    |  - otherwise it could be that key 1 was shared with key 2 at some point, and we merge with
      //    | key 1 again, lifting the still isolated key 2: it must now become shared.
      if (internalMainKey.getDomainKey().equals(SHARED_DOMAIN_KEY)) {
        recursiveChangeDictionary(internalMergedKey, internalMainKey);
      } else {
        // The main dictionary instance is kept and moved under a new shared key, so values already
        // stored in it remain visible through every redirected key.
        final GlobalDictionaryKey newInternalMainKey = generateSharedInternalKey();
        // Both main and merged dictionary domains now points to the new shared dictionary
        recursiveChangeDictionary(internalMergedKey, newInternalMainKey);
        recursiveChangeDictionary(internalMainKey, newInternalMainKey);

        dicConfigs.put(newInternalMainKey, mainConfig);
        dicoMap.put(newInternalMainKey, dicoMap.get(internalMainKey));
      
        // This runs only after the cache entry has been copied to the new key; removing it earlier
        // would lose the dictionary. The merged dictionary is then dropped because nothing points
        // to it any more.
        unsafeRemoveDic(internalMainKey);
      }
    }
    unsafeRemoveDic(internalMergedKey);

    return impacts;
  }

  /**
   * Check if two dictionary keys point to the same dictionary.
   *
   * @param key1 First dictionary key
   * @param key2 Second dictionary key
   * @return True if the two dictionary keys point to the same dictionary, false otherwise
   * @throws NotFoundException if one of both key do not correspond to any dictionary.
   */
  public boolean hasSameDictionary(final GlobalDictionaryKey key1, final GlobalDictionaryKey key2) {
    final GlobalDictionaryKey internalKey1 = getInternalKey(key1);
    if (internalKey1 == null) {
      throw new NotFoundException(key1 + " is not a valid dictionary key.");
    }
    final GlobalDictionaryKey internalKey2 = getInternalKey(key2);
    if (internalKey2 == null) {
      throw new NotFoundException(key2 + " is not a valid dictionary key.");
    }
    return internalKey2.equals(internalKey1);
  }

  /**
   * For each keys in the internalMapping that points to currentInternalKey: Replace the internal
   * key associated with newInternalKey in the internal mapping.
   *
   * @param currentInternalKey Key of the value that must be replaced
   * @param newInternalKey New key of the value
   */
  private void recursiveChangeDictionary(
      final GlobalDictionaryKey currentInternalKey, final GlobalDictionaryKey newInternalKey) {
    // The method is not actually recursive: it repoints every entry in one pass. Updating values
    // while streaming over a ConcurrentHashMap is allowed because only values change, never keys.
    internalMapping.entrySet().stream()
    // Get every keys that point toward the given internal key.
        .filter(entry -> entry.getValue().equals(currentInternalKey))
        .map(Map.Entry::getKey)
        .forEach(externalKey -> internalMapping.put(externalKey, newInternalKey));
  }

  /**
   * Remove the dictionary wrapper from the internal cache. **Should only be called when you know
   * that the given key already exists.**
   *
   * @param internalKey identifier of the dictionary's internal identifier
   */
  private void unsafeRemoveDic(final GlobalDictionaryKey internalKey) {
    dicConfigs.remove(internalKey);
    dicoMap.remove(internalKey);
  }

  /**
   * Generate a new internal key in the shared domain.
   *
   * @return the generated GlobalDictionaryKey
   */
  GlobalDictionaryKey generateSharedInternalKey() {
    // getAndIncrement gives unique ids even when several threads create keys at once.
    SharedDictionaryKey domainKey = new SharedDictionaryKey(sharedCounter.getAndIncrement());
    return new GlobalDictionaryKey(SHARED_DOMAIN_KEY, domainKey);
  }

  /**
   * Return the number of dictionary shared by two or more domains (that is, the number of internal
   * keys associated with two or more dictionary keys).
   *
   * @return the number of dictionary shared by two or more domains
   */
  int getSharedDictionariesCount() {
    // limit(2) stops each scan once a second pointer is found, because only "more than one"
    // matters.
    return dicoMap.keySet().stream()
        .filter(
          (internalKey) ->
              internalMapping.entrySet().stream()
                .filter(entry -> internalKey.equals(entry.getValue()))
                .limit(2)
                .count()
              > 1)
        .collect(Collectors.toSet())
        .size();
  }

  /**
   * Return the number of dictionary associated with a given domain.
   *
   * @param domainKey domain key of the searched dictionaries domain.
   * @return the number of dictionary associated with a given domain.
   */
  int getDictionariesCount(final IDomainKey domainKey) {
    // Only internal keys are counted, so dictionaries moved into the shared domain are no longer
    // counted for their original domain.
    return (int)
      dicoMap.keySet().stream()
        .filter(globalDictionaryKey -> globalDictionaryKey.getDomainKey().equals(domainKey))
        .count();
  }

  /**
   * Return the number of existing dictionary instances.
   * @return the number of existing dictionary instances
   */
  int getDictionaryInstancesCount() {
    return dicoMap.size();
  }
}
