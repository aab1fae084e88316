package com.ixdaro.tech.chunks.internal.vectors;

import com.ixdaro.tech.chunks.api.vectors.IReleasableVector;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

/**
 * A vector than can be collected to let other non vector object to manage its
 * arrays.
 * <p>
 * After a vector is collected, it shall empty it without closing anything.
 * <p>
 * It is often the case that the collected data is later set back on the same
 * vector. This should be handled with caution because of the underlying arrays
 * may now be shared by someone else.
 *
 */
public interface IInternalVector extends IReleasableVector, IInternalMemoryMonitored {

  /**
   * Collect the vector to let something else manage its content.
   * <p>
   * After using the arrays, the caller shall empty the vector without closing
   * anything.
   */
  void collect();

}
