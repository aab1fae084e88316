package com.ixdaro.tech.core.internal.collections;

import java.util.Iterator;

/**
 * An iterator which can be reset, for enabling possible later on reuses.
 *
 * <p>It's risky to use this class! However, it is useful when both performance and recycling are
 * mandatory.
 *
 * @param <E> Elements produced by the iterator
 */
public interface ResettableIterator<E> extends Iterator<E> {

  /**
   * Restart the iterator and make it return to its initial use.
   */
  void reset();

}
