package com.ixdaro.tech.dictionaries.api;

import jakarta.annotation.Nullable;

/**
 * Interface to ensure we can retrieve a dictionary
 *
 */
public interface IDictionaryProvider {
  /**
   * Get the dictionary, can be <code>null</code>.
   *
   * @param id the id of the dictionary to retrieve.
   * @return the dictionary or null.
   * @see IDictionary#getDictionaryId()
   */
  @Nullable
  IDictionary<?> getDictionary(int id);
}
