package com.ixdaro.tech.mvcc.internal;

import com.ixdaro.tech.mvcc.api.IVersion;

/**
 * A multi version stores a list of at least one version in internal components.
 */
public interface IMultiVersion {

  /**
   * @return the version created at the most recent epoch.
   */
  IVersion getMostRecentVersion();
}
