package com.ixdaro.tech.mvcc.internal;

import com.ixdaro.tech.mvcc.api.IVersion;

/** Transition from a previous state to the current state. */
public interface ITransition<V extends IVersion> {

  /**
   * @return the version that this transition applies to.
   */
  V getVersion();
}
