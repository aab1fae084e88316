package com.ixdaro.tech.mvcc.api.security.impl;

import com.ixdaro.tech.mvcc.api.security.IBranchPermissions;

import java.util.Objects;
import java.util.Set;

import lombok.Data;

/**
 * Permissions of a branch, made of its owners and its readers.
 */
@Data
public final class BranchPermissions implements IBranchPermissions {

  /**
   * The owners.
   * {@link IBranchPermissions#ALL_USERS_ALLOWED} if the {@link BranchPermissions#openPermissions()}
   * permissions are associated to the branch.
   */
  private final Set<String> owners;
  /** The readers. */
  private final Set<String> readers;

  /**
   * Allows to create a Branch Permission with specified owners and readers.
   *
   * @param owners The users to be considered as the "owners" of this branch.
   * @param readers The users allowed to read data on this branch.
   *
   */
  public BranchPermissions(
      final Set<String> owners,
      final Set<String> readers
  ) {
    // Null sets are rejected because hasAccess would treat a null set neither as open nor as a
    // list of names. The sets are kept by reference, so passing ALL_USERS_ALLOWED keeps its open
    // meaning.
    this.owners = Objects.requireNonNull(owners, "No owner");
    this.readers = Objects.requireNonNull(readers, "No reader");
  }

  /**
   * @return Open {@link BranchPermissions permissions}, granting access to all users.
   */
  public static BranchPermissions openPermissions() {
    // Both fields must hold the shared ALL_USERS_ALLOWED instance itself; an equal empty set would
    // instead deny everyone.
    return new BranchPermissions(ALL_USERS_ALLOWED, ALL_USERS_ALLOWED);
  }
}
