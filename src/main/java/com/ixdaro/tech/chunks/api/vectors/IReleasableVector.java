package com.ixdaro.tech.chunks.api.vectors;

/** {@link IVector} with the ability to be released. */
public interface IReleasableVector extends IVector {

  /** Acquires a reference which need to be released after usage. */
  void acquireReference();

  /** Releases a reference previously acquired with {@link #acquireReference()}. */
  void releaseReference();
}
