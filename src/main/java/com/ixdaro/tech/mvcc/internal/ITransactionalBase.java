package com.ixdaro.tech.mvcc.internal;

import com.ixdaro.tech.mvcc.api.IVersion;

/**
 * Transactional base object.
 */
public interface ITransactionalBase {

  /**
   * @return the oldest version (according to the ordering of the epochs).
   */
  IVersion getOldestVersion();

  /**
   * Set the oldest version of this base.
   *
   * @param version the oldest version
   */
  void setOldestVersion(IVersion version);

}
