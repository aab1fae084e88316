package com.ixdaro.tech.mvcc.internal;

import com.ixdaro.tech.mvcc.api.IVersion;

/**
 * Version which can be discarded (dropped) by the history.
 */
public interface IDiscardableVersion extends IVersion {

  /**
   * Mark this version as discarded.
   */
  void markAsDiscarded();
}
