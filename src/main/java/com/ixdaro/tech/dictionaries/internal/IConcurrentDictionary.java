package com.ixdaro.tech.dictionaries.internal;

import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;

/**
 * Interface for dictionaries that support concurrent write access.
 */
public interface IConcurrentDictionary<K> extends IWritableDictionary<K> {

  /** Concurrent dictionaries can be read concurrently */
  @Override
  default boolean supportConcurrentReads() {
    // Any type that can take concurrent writes must also allow concurrent reads.
    return true;
  }

  /** Concurrent dictionaries can be written concurrently */
  @Override
  default boolean supportConcurrentWrites() {
    // Implementations must keep map and the lookups consistent under parallel callers.
    return true;
  }

  /**
   * Flag to be returned by mapping-related operations when adding a new entry. Bit 32 of a long is
   * set to 1 and bits [0,31] hold the position of that new entry.
   */
  long NEW_MAPPING = 1L << 32;

  /**
   * Adds the provided value.
   *
   * <p>In a concurrent context, this call may be:
   *
   * <ul>
   *   <li>ignored if the value was already present at the time of insertion,
   *   <li>inserted after some retries if some entries collide on the same index,
   *   <li>let the caller perform an action with the properties of the inserted value.
   * </ul>
   *
   * At that time, the passed {@link
   * IDictionaryAction#execute(Object, int, int)} method of ether {@code
   * actionForNewKey} or {@code actionForExistingKey} is executed.
   *
   * @param actionForNewKey action to execute when a new key is inserted
   * @param actionForExistingKey action to execute when the key was already present
   * @return the position of the added value which was held the longest by the map. This value may
   *     not be the minimum position assigned to the value as it might be currently added.
   */
  long map(K value, IDictionaryAction<K> actionForNewKey, IDictionaryAction<K> actionForExistingKey);

  /**
   * An action that works on dictionary entries properties.
   *
   * @param <K> the type of keys stored.
   */
  interface IDictionaryAction<K> {
    /**
     * Executes some action on the key that was inserted or exists already.
     *
     * @param key the object provided to the #map method
     * @param position the position of the key
     * @param hash the hash code of the key
     */
    void execute(K key, int position, int hash);
  }
}
