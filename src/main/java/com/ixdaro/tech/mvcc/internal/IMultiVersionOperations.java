package com.ixdaro.tech.mvcc.internal;

import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.api.IVersion;

/** Multi version operations. */
public interface IMultiVersionOperations {

  /**
   * Commit the resource at the provided epoch.
   *
   * @param epoch the epoch to commit the multi version at.
   * @return the created version.
   */
  IVersion commit(IEpoch epoch);

  /** Rollback this business object. */
  void rollback();

}
