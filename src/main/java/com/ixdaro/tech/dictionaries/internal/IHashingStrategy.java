package com.ixdaro.tech.dictionaries.internal;

import java.io.Serializable;

/**
 * Interface for hashing strategies.
 *
 * @param <T> the type of elements to hash.
 */
public interface IHashingStrategy<T> extends Serializable {
  /**
   * Must agree with equals: two equal elements must give the same hash code.
   */
  int computeHashcode(final T o);

  boolean equals(final T o1, final T o2);
}
