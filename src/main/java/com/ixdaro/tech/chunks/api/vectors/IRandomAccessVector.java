package com.ixdaro.tech.chunks.api.vectors;

/** {@link IReleasableVector} that supports random access pattern. */
public interface IRandomAccessVector extends IReleasableVector {

  /**
   * Creates a sub-vector of this one between the given indices.
   *
   * @param startIndex the first element to include in the sub-set
   * @param endIndex the last element to include plus 1 (exclusive)
   */
  @Override
  IRandomAccessVector subVector(int startIndex, int endIndex);
}
