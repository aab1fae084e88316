package com.ixdaro.tech.mvcc.internal;

import com.ixdaro.tech.chunks.internal.memory.ICompressible;

/**
 * A {@link IMultiVersion MultiVersion} which can be compressed.
 */
public interface ICompressibleMultiVersion extends IMultiVersion, ICompressible {
  // Empty on purpose
}
