package com.ixdaro.tech.mvcc.api.security;

/**
 * Listens to the change in {@link IBranchPermissions Branch Permissions}.
 */
public interface IBranchPermissionsListener {

  /**
   * Callback when the permissions of a branch changes.
   *
   * @param branchName The branch which changed permissions
   * @param newPermissions The new permissions
   *
   */
  void onBranchPermissionsChanged(String branchName, IBranchPermissions newPermissions);

  /**
   * Callback to reset the state of the implementing class. This is called when we detect that the
   * remote underlying source of data is no longer available. When implementing caches, for example,
   * it is important to drop any cache content since we have no way to know if we missed some
   * events.
   *
   */
  default void onDisconnected() {}
}
