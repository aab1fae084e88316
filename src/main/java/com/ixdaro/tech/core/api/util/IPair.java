package com.ixdaro.tech.core.api.util;

import java.io.Serializable;
import java.util.Map;

/**
 * A pair consisting of two elements.
 * <p>
 * It refers to the elements as 'left' and 'right'.</p>
 */
public interface IPair<L, R> extends Map.Entry<L, R>, Serializable {

  /**
   * Gets the left element from this pair.
   *
   * @return the left element, may be null
   */
  L getLeft();

  /**
   * Gets the right element from this pair.
   *
   * @return the right element, may be null
   */
  R getRight();

  /**
   * Sets the left element of the pair.
   *
   * @param left
   *            the left value, may be null
   * @return the value returned by the implementation
   */
  L setLeft(L left);

  /**
   * Sets the right element of the pair.
   *
   * @param right
   *            the right value, may be null
   * @return the value returned by the implementation
   */
  R setRight(R right);
}
