package com.ixdaro.tech.mvcc.api.security;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Interface defining permissions for a branch.
 */
public interface IBranchPermissions {

  /** Set containing all users allowed. */
  Set<String> ALL_USERS_ALLOWED = Collections.unmodifiableSet(new HashSet<>());

  /** The owners of the Branch. */
  Set<String> getOwners();

  /** The readers for the Branch. */
  Set<String> getReaders();
}
