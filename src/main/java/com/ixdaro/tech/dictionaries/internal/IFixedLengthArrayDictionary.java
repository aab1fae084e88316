package com.ixdaro.tech.dictionaries.internal;

/**
 * Interface for a dictionary in which the elements it stores have a fixed length
 *
 */
public interface IFixedLengthArrayDictionary {

  /**
   * @return The length of a dictionarized point.
   */
  int getPointLength();
}
