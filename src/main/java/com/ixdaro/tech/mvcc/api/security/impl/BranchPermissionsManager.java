package com.ixdaro.tech.mvcc.api.security.impl;

import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.api.security.IBranchPermissions;
import com.ixdaro.tech.mvcc.api.security.IBranchPermissionsListener;
import com.ixdaro.tech.mvcc.api.security.IBranchPermissionsManager;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * A default implementation of {@link IBranchPermissionsManager IBranchPermissionsManager} which
 * keeps the permissions in memory.
 */
public final class BranchPermissionsManager implements IBranchPermissionsManager {

  /** The user name and roles allowed to create a branch */
  private final Set<String> branchCreators;

  /** The default permissions, used for branches without explicit permissions */
  private final BranchPermissions defaultPermissions;

  /**
   * Permissions of the branches. Keyed by branch.
   */
  private final Map<String, IBranchPermissions> branchPermissions;

  /**
   * Branch permission listeners, notified of branch permission updates.
   */
  private final Collection<IBranchPermissionsListener> branchPermissionListeners;

  /**
   * A null argument becomes a fresh empty set, which grants nothing because it is not the
   * ALL_USERS_ALLOWED instance. Pass ALL_USERS_ALLOWED to open a right to everyone.
   */
  public BranchPermissionsManager(
      Set<String> allowedBranchCreators,
      Set<String> defaultOwnerPermissions,
      Set<String> defaultReaderPermissions
  ) {
    this.branchCreators =
        null == allowedBranchCreators
            ? new HashSet<>()
            : allowedBranchCreators;
    this.defaultPermissions =
        new BranchPermissions(
            defaultOwnerPermissions == null ? new HashSet<>() : defaultOwnerPermissions,
            defaultReaderPermissions == null ? new HashSet<>() : defaultReaderPermissions);
    // Concurrent map so lookups and the key streams of getOwnedBranches and getReadableBranches
    // can run alongside puts and removes.
    this.branchPermissions = new ConcurrentHashMap<>();
    // The master branch is open to all users
    this.branchPermissions.put(
        IEpoch.MASTER_BRANCH_NAME,
        new BranchPermissions(IBranchPermissions.ALL_USERS_ALLOWED, IBranchPermissions.ALL_USERS_ALLOWED));
    // A plain HashSet: registering or unregistering while notifyListeners iterates may throw
    // ConcurrentModificationException, and concurrent registration is not guarded.
    this.branchPermissionListeners = new HashSet<>();
  }

  /**
   * Passing the sentinel itself, not an empty set, is what makes every right open here.
   */
  public static BranchPermissionsManager withoutRestrictions() {
    return new BranchPermissionsManager(
      IBranchPermissions.ALL_USERS_ALLOWED,
      IBranchPermissions.ALL_USERS_ALLOWED,
      IBranchPermissions.ALL_USERS_ALLOWED);
  }

  /**
   * Used in tests to avoid any restrictions.
   *
   * @return A {@link IBranchPermissionsManager} without any restrictions.
   *         All users have all rights.
   */
  public static BranchPermissionsManager forTests() {
    return withoutRestrictions();
  }

  @Override
  public boolean canCreateBranch(Set<String> userNameAndRoles) {
    return IBranchPermissionsManager.hasAccess(userNameAndRoles, branchCreators);
  }

  @Override
  public void removeBranchPermissions(String branchName) {
    // Removing master makes it fall back to the default permissions rather than staying open.
    branchPermissions.remove(branchName);

    // Notify listeners for delete
    notifyListeners(branchName, null);
  }

  @Override
  public IBranchPermissions getBranchPermissions(String branchName) {
    // Branches never set get the shared default instance, so they are not listed by
    // getOwnedBranches or getReadableBranches, which only scan explicit entries.
    return branchPermissions.getOrDefault(branchName, defaultPermissions);
  }

  @Override
  public Set<String> getOwnedBranches(Set<String> userRoles) {
    // Only explicitly registered branches are candidates, even if the defaults would grant access
    // to others.
    return branchPermissions
        .keySet()
        .stream()
        .filter(branchName -> canEditBranch(userRoles, branchName))
        .collect(Collectors.toSet());
  }

  @Override
  public Set<String> getReadableBranches(Set<String> userRoles) {
    return branchPermissions
        .keySet()
        .stream()
        .filter(branchName -> canReadBranch(userRoles, branchName))
        .collect(Collectors.toSet());
  }

  @Override
  public void setBranchPermissions(String branchName, IBranchPermissions permissions) {
    // The map is updated before listeners run, so a listener reading back sees the new
    // permissions. A null value would make ConcurrentHashMap throw before any notification.
    branchPermissions.put(branchName, permissions);

    // Notify listeners of the change
    notifyListeners(branchName, permissions);
  }

  /** Notify the registered listeners about the branch permission change. */
  protected void notifyListeners(String branchName, IBranchPermissions permissions) {
    // Listeners run synchronously on the caller's thread; an exception from one stops the
    // remaining ones and propagates to the setter.
    for (IBranchPermissionsListener listener : branchPermissionListeners) {
      listener.onBranchPermissionsChanged(branchName, permissions);
    }
  }

  @Override
  public void registerBranchPermissionsListener(
      final IBranchPermissionsListener branchPermissionsListener) {
    branchPermissionListeners.add(branchPermissionsListener);
  }

  @Override
  public void unregisterBranchPermissionsListener(
      final IBranchPermissionsListener branchPermissionsListener) {
    branchPermissionListeners.remove(branchPermissionsListener);
  }
}
