/*
 * Wraps another permissions manager and serves getBranchPermissions from a TtlCache, whose loader
 * is the wrapped manager's own getBranchPermissions; all other calls pass straight through. The
 * inherited canEditBranch, canReadBranch and canDeleteBranch read through this cache, while owned
 * and readable branch lists do not. Entries are invalidated after each set or remove made here, on
 * each change event from the wrapped manager (this instance registers itself as its listener), and
 * all at once on disconnect.
 */
package com.ixdaro.tech.mvcc.api.security.impl;

import com.ixdaro.tech.core.internal.cache.TtlCache;
import com.ixdaro.tech.mvcc.api.security.IBranchPermissions;
import com.ixdaro.tech.mvcc.api.security.IBranchPermissionsListener;
import com.ixdaro.tech.mvcc.api.security.IBranchPermissionsManager;

import java.time.Duration;
import java.util.Set;

/**
 * A caching version of an {@link IBranchPermissionsManager}.
 * Wraps another {@link IBranchPermissionsManager} and caches the resulting permissions for
 * later calls to {@link CachedBranchPermissionsManager#getBranchPermissions(String) getBranchPermissions}.
 *
 * <p>This class uses a TTL.</p>
 */
public final class CachedBranchPermissionsManager
    implements IBranchPermissionsManager, IBranchPermissionsListener {

  /** The default timeout period for a cache entry */
  private static final Duration DEFAULT_TIMEOUT = Duration.ofHours(1L);

  /** Permission manager delegated to for methods */
  private final IBranchPermissionsManager underlying;

  /**
   * Cache for {@link #getBranchPermissions(String branchName)}.
   */
  private final TtlCache<String, IBranchPermissions> cache;

  public CachedBranchPermissionsManager(final IBranchPermissionsManager underlying) {
    this(underlying, DEFAULT_TIMEOUT);
  }

  public CachedBranchPermissionsManager(
      final IBranchPermissionsManager underlying,
      final Duration timeout
  ) {
    // The Duration is handed to the cache in milliseconds, so the one-hour default becomes
    // 3,600,000.
    this(underlying, new TtlCache<String, IBranchPermissions>(underlying::getBranchPermissions, timeout.toMillis()));
  }

  CachedBranchPermissionsManager(
      final IBranchPermissionsManager underlying,
      TtlCache<String, IBranchPermissions> cache
  ) {
    // Registering as a listener means changes made directly on the wrapped manager also evict the
    // stale entry here.
    this.underlying = underlying;
    // We listen to branches updates
    this.underlying.registerBranchPermissionsListener(this);
    this.cache = cache;
  }

  @Override
  public boolean canCreateBranch(Set<String> userNameAndRoles) {
    return underlying.canCreateBranch(userNameAndRoles);
  }

  @Override
  public void removeBranchPermissions(String branchName) {
    underlying.removeBranchPermissions(branchName);

    // Invalidation follows the delegate call, so the next read reloads the updated state.
    cache.invalidate(branchName);
  }

  @Override
  public IBranchPermissions getBranchPermissions(String branchName) {
    // On a miss the cache loads the value from the wrapped manager.
    return cache.get(branchName);
  }

  @Override
  public Set<String> getOwnedBranches(Set<String> userRoles) {
    // Not cached: the wrapped manager computes the set on every call.
    return underlying.getOwnedBranches(userRoles);
  }

  @Override
  public Set<String> getReadableBranches(Set<String> userRoles) {
    return underlying.getReadableBranches(userRoles);
  }

  @Override
  public void setBranchPermissions(String branchName, IBranchPermissions permissions) {
    underlying.setBranchPermissions(branchName, permissions);

    cache.invalidate(branchName);
  }

  @Override
  public void registerBranchPermissionsListener(
      IBranchPermissionsListener branchPermissionsListener) {
    underlying.registerBranchPermissionsListener(branchPermissionsListener);
  }

  @Override
  public void unregisterBranchPermissionsListener(
      IBranchPermissionsListener branchPermissionsListener) {
    underlying.unregisterBranchPermissionsListener(branchPermissionsListener);
  }

  @Override
  public void onBranchPermissionsChanged(final String branchName,
      final IBranchPermissions newPermissions) {
    // The entry is dropped whatever the new permissions are, including null for a removed branch;
    // the next read reloads it.
    cache.invalidate(branchName);
  }

  @Override
  public void onDisconnected() {
    cache.invalidateAll();
  }
}
