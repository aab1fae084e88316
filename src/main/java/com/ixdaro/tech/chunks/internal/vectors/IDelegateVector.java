package com.ixdaro.tech.chunks.internal.vectors;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

/**
 * A vector that delegates all operations to an underlying {@link IVector}.
 *
 */
public interface IDelegateVector extends IVector, IInternalMemoryMonitored {

  /**
   * Get the underlying vector.
   *
   * @return a non-null reference
   */
  IVector getUnderlying();

}
