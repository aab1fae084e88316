package com.ixdaro.tech.chunks.api.vectors;

/** On-heap {@link IRandomAccessVector} that can be sorted and reversed in place. */
public interface ITransientVector extends IRandomAccessVector {

  /**
   * In-place sort function that sorts the content of the vector in ascending order.
   *
   * <p>This method modifies the vector.
   */
  void sortInPlace();

  /**
   * In-place reverse function that reverses the order of the elements in the vector.
   *
   * <p>This method modifies the vector.
   */
  void reverse();

  /**
   * Every transient vector reports on-heap allocation unless an implementation overrides this,
   * since in-place sort and reverse are defined on heap-backed storage.
   */
  @Override
  default AllocationType getAllocation() {
    return AllocationType.ON_HEAP;
  }
}
