package com.ixdaro.database.internal.refresh;

import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;

/**
 * Handler of version of {@link com.ixdaro.database.internal.impl.IxdaRoDatabase}, in the process of being created but not yet
 * published.
 */
public interface IUnpublishedVersionHandler<V extends IInternalDatabaseVersion> {
  /**
   * Creates a new version based on the epoch of the version previously published on the given
   * branch.
   *
   * @param branchName branch to base the new version on
   * @param versionIndex index to assign to the new version
   * @return the new, unpublished version
   */
  UnpublishedVersion<V> createNewUnpublishedVersion(String branchName, int versionIndex);
  /**
   * Publishes a new version.
   *
   * @param newVersion the new version to publish
   */
  void publishNewVersion(UnpublishedVersion<V> newVersion);
}
