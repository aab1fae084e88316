package com.ixdaro.tech.observability.internal.memory;

import com.ixdaro.tech.core.api.registry.IPluginValue;

/**
 * Quantify the on-heap memory usage of some entity in bytes.
 *
 * @param <E> class of the element to quantify
 */
public interface IOnHeapMemoryQuantifier<E> extends IPluginValue {

  /**
   * Computes the on-heap memory used by a given object.
   *
   * @param element element to quantify
   * @return its on-heap memory usage, in bytes
   */
  long computeStatistics(E element);
}
